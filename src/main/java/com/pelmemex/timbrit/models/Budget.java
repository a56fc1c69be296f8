/*
 * A quote from a professional, as the server stores it, with plain accessors over its fields. The
 * status is kept as the server's string, not as the enum: enumStatus converts it when needed and
 * statusText turns that into a localized label. The id fields hold the links to the request, user,
 * professional and validity, while request, user, professional and requestprofessional hold the
 * related objects when the server data includes them. Repository binds the model to the server
 * model named budget.
 */
package com.pelmemex.timbrit.models;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;

import java.util.Date;
import java.util.List;

/**
 * A professional's quote for a request: its concepts and total, when the work would be done and
 * how long the offer stands. The user accepts or rejects it.
 */
public class Budget extends TimestampModel {

    /**
     * Names must equal the server strings, because enumStatus resolves them with valueOf.
     */
    public enum Status {
        /**
         * none is also the default of the status field, so a budget built on the device reports
         * none until the server data or setStatus says otherwise.
         */
        none, accepted, rejected
    }

    /**
     * One line of the quote.
     */
    public static class Concept {
        private String desc;
        /**
         * Boxed, so a concept without an amount reads as null from getAmount, while setAmount
         * takes a primitive and so can never set it back to null.
         */
        private Float amount;

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public Float getAmount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    private Object requestprofessionalId;
    private Object requestId;
    private Object userId;
    private Object professionalId;
    private Object validityId;
    private Validity validity;
    private Date expires;
    private Date date;
    private String time;
    private String desc;
    /**
     * Boxed like Concept.amount: null until set, while the setter only takes a primitive.
     */
    private Float amount;
    private List<Concept> concepts;
    /**
     * Stored as text so it passes unchanged to and from the server; enumStatus throws
     * IllegalArgumentException if it holds a string that matches no constant, and statusText then
     * throws too.
     */
    private String status = Status.none.toString();
    private Request request;
    private User user;
    private Professional professional;
    private RequestProfessional requestprofessional;

    public Status enumStatus() {
        return Status.valueOf(status);
    }

    public String statusText() {
        // Each constant has its own label; default is reached only for none, since enumStatus
        // either returns a constant or throws.
        switch (enumStatus()) {
            case accepted:
                return Helpers.getString(R.string.budget_status_accepted);
            case rejected:
                return Helpers.getString(R.string.budget_status_rejected);
            default:
                return Helpers.getString(R.string.budget_status_none);
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public List<Concept> getConcepts() {
        return concepts;
    }

    public void setConcepts(List<Concept> concepts) {
        this.concepts = concepts;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Validity getValidity() {
        return validity;
    }

    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public Object getValidityId() {
        return validityId;
    }

    public void setValidityId(Object validityId) {
        this.validityId = validityId;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getProfessionalId() {
        return professionalId;
    }

    public void setProfessionalId(Object professionalId) {
        this.professionalId = professionalId;
    }

    public void setRequestprofessionalId(Object requestprofessionalId) {
        this.requestprofessionalId = requestprofessionalId;
    }

    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public Request getRequest() {
        return request;
    }

    public User getUser() {
        return user;
    }

    public Professional getProfessional() {
        return professional;
    }

    public RequestProfessional getRequestprofessional() {
        return requestprofessional;
    }

    public void setRequestprofessional(RequestProfessional requestprofessional) {
        this.requestprofessional = requestprofessional;
    }

    /**
     * Binds Budget to the server model named budget.
     */
    public static class Repository extends BaseRepository<Budget> {
        public Repository() {
            super("budget", Budget.class);
        }
    }
}
