/*
 * Stand-in for com.doctoror.geocoder.Address: one result of the stand-in Geocoder, a known
 * place's formatted address and its parts.
 */
package com.doctoror.geocoder;

public final class Address {

    private final String formattedAddress;
    private final String locality;
    private final String administrativeAreaLevel1;
    private final String administrativeAreaLevel2;
    private final String postalCode;
    private final String country;

    Address(String formattedAddress, String locality, String administrativeAreaLevel1,
            String administrativeAreaLevel2, String postalCode, String country) {
        this.formattedAddress = formattedAddress;
        this.locality = locality;
        this.administrativeAreaLevel1 = administrativeAreaLevel1;
        this.administrativeAreaLevel2 = administrativeAreaLevel2;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getLocality() {
        return locality;
    }

    public String getAdministrativeAreaLevel1() {
        return administrativeAreaLevel1;
    }

    public String getAdministrativeAreaLevel2() {
        return administrativeAreaLevel2;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "Address{" + formattedAddress + "}";
    }
}
