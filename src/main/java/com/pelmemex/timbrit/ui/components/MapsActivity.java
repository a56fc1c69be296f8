/*
 * Lets the user pick a place on a Google map and return it to the caller as a JSON geopoint, an
 * address line and optional detail text. onCreate builds the views, reads any preset values from
 * the intent and asks for the map. onMapReady then connects a GoogleApiClient and checks
 * permissions before taking a first position from LocationManager or the fused provider. Device
 * fixes and autocomplete picks both go through setLocationFromCoordinates, which reverse-geocodes
 * on a background GeoTask whose result reaches setSelectedLocation to place the marker. The flags
 * hasDefaultLocation and mustFinish decide whether incoming fixes may still move the selection and
 * what resultLocation does when the user confirms.
 */
package com.pelmemex.timbrit.ui.components;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.doctoror.geocoder.Address;
import com.doctoror.geocoder.Geocoder;
import com.doctoror.geocoder.GeocoderException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.AutoCompletePlace;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.ui.TimbritActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements both the fused LocationListener and the platform android.location.LocationListener,
 * so one onLocationChanged receives fixes from both sources.
 */
public class MapsActivity extends TimbritActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, android.location.LocationListener {


    public static final int MAPS_REQUEST_CODE = 4096;

    private GoogleMap mGoogleMap;
    private AutoCompleteAdapter mAdapter;

    /**
     * Free-text details returned as EXTRA_ADDRESS_DETAILS; its container is hidden whenever
     * extraMode ends up false.
     */
    EditText mAddressDetails;
    LinearLayout mAddressDetailsContainer;

    LocationRequest mLocationRequest;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    GoogleApiClient mGoogleApiClient;
    GeoTask mGeoTask;

    /**
     * Current selection: set from the extras and by setSelectedLocation, and read by
     * resultLocation when it builds the result.
     */
    private String address;
    private GeoPoint geoPoint;
    /**
     * True when a preset geoPoint arrived (set in onMapReady) or the update button was pressed;
     * while true, onLocationChanged ignores fixes and resultLocation re-selects the location
     * instead of returning.
     */
    Boolean hasDefaultLocation = false;
    /**
     * Starts true and is cleared when there are no extras or no details extra; when false, the
     * details field is hidden and not required on confirm.
     */
    Boolean extraMode = true;
    private static final int REQUEST_PERMISSIONS = 1111;
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 1000 * 60 * 1 = 60,000 ms, so platform provider updates arrive at most once a minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    /**
     * Last autocomplete pick; nothing in this class clears it, and GeoTask uses it to decide
     * whether a supplied name replaces the formatted address.
     */
    AutoCompletePlace mSelectedPlace = null;
    /**
     * Once true, onLocationChanged ignores every later fix; nothing in this class sets it back to
     * false.
     */
    Boolean mustFinish = false;

    /**
     * Extras parameters
     */
    public static final String EXTRA_GEOPOINT = "EXTRA_GEOPOINT";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_ADDRESS_DETAILS = "EXTRA_ADDRESS_DETAILS";

    /**
     * Zoom
     */
    public static int ZOOM_MAP = 15;

    /**
     * Same as the four-argument overload with no details, so the opened screen hides the details
     * field.
     */
    public static Intent createIntent(Context context, GeoPoint geoPoint, String address) {
        return MapsActivity.createIntent(context, geoPoint,address, null);
    }

    /**
     * Only non-null arguments become extras. Leaving out addressDetail is what turns extraMode off
     * in onInitExtras.
     */
    public static Intent createIntent(Context context, GeoPoint geoPoint, String address, String addressDetail) {
        Intent intent = new Intent(context, MapsActivity.class);

        if (geoPoint != null) {
            intent.putExtra(EXTRA_GEOPOINT, geoPoint.toJson());
        }

        if (address != null) {
            intent.putExtra(EXTRA_ADDRESS, address);
        }

        if (addressDetail != null) {
            intent.putExtra(EXTRA_ADDRESS_DETAILS, addressDetail);
        }

        return intent;
    }


    /**
     * Autocomplete reference
     */
    AutoCompleteTextView autoCompleteTextView;
    Button btnUpdateLocation;
    Button btnCancel;
    ImageButton clearAutoComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout must come first: onInitExtras writes into the autocomplete and details views that
        // onInitLayout looks up.
        onInitLayout();
        onInitExtras();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady, called once the map is available, starts the API client and location lookup.
        mapFragment.getMapAsync(this);
    }

    /**
     * With no extras at all, geoPoint is null and details are hidden. Example: extras holding only
     * a geopoint and an address set both fields but clear extraMode, so confirm skips the details
     * check.
     */
    public void onInitExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            geoPoint = null;
            extraMode = false;
        } else {
            if (extras.containsKey(EXTRA_GEOPOINT) &&extras.getString(EXTRA_GEOPOINT) != null) {
                geoPoint = GeoPoint.fromJson(extras.getString(EXTRA_GEOPOINT));
            }

            if (extras.containsKey(EXTRA_ADDRESS) && extras.getString(EXTRA_ADDRESS) != null) {
                address = extras.getString(EXTRA_ADDRESS);
                // The address text is shown but the map marker is only drawn later, once
                // doSelectCurrentLocation calls setSelectedLocation.
                this.setAutoCompleteText(address);
            }

            if (extras.containsKey(EXTRA_ADDRESS_DETAILS) && extras.getString(EXTRA_ADDRESS_DETAILS) != null) {
                mAddressDetails.setText(extras.getString(EXTRA_ADDRESS_DETAILS));
            } else {
                extraMode = false;
            }
        }

        if (!extraMode) {
            mAddressDetailsContainer.setVisibility(View.GONE);
        }
    }

    public void onInitLayout() {
        setContentView(R.layout.activity_maps);

        clearAutoComplete = (ImageButton)findViewById(R.id.clearAutoComplete);
        clearAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the visible text is cleared; the stored address and geoPoint stay, so
                // confirming still returns the previous selection.
                setAutoCompleteText("");
            }
        });

        mAddressDetails = (EditText)findViewById(R.id.address_details);
        mAddressDetailsContainer = (LinearLayout)findViewById(R.id.address_details_container);

        autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView);
        mAdapter = new AutoCompleteAdapter(this);
        autoCompleteTextView.setAdapter(mAdapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AutoCompletePlace selected = (AutoCompletePlace) adapterView.getItemAtPosition(i);

                // Resolves the picked suggestion to coordinates; this only happens while the API
                // client is connected.
                findPlaceById(selected);
            }
        });

        btnUpdateLocation = (Button) findViewById(R.id.btnUpdateLocation);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        btnUpdateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes resultLocation take its first branch: re-run current-location selection
                // rather than return the result.
                hasDefaultLocation = true;
                resultLocation();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same path as confirming, so with a complete selection it also finishes
                // with RESULT_OK.
                resultLocation();
            }
        });

        mAddressDetails.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // handled stays false, so the keyboard still performs its default Done action
                // after resultLocation runs.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resultLocation();
                }
                return handled;
            }
        });

    }

    /**
     * enableAutoManage binds the client to this activity with client id 0; connect() starts the
     * first connection, which ends in onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        mGoogleApiClient.connect();
    }

    public void onPause() {
        super.onPause();

        // Fused updates can only be removed while connected. LocationManager updates are removed
        // in onDestroy.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }


    @Override
    protected void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Takes the client away from the autocomplete adapter before disconnecting;
            // onConnected hands it back.
            mAdapter.setGoogleApiClient(null);
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else because doSelectCurrentLocation does nothing on the map
        // while mGoogleMap is null.
        mGoogleMap = googleMap;
        // Built before selectCurrentLocation so that mGoogleApiClient is non-null when
        // doSelectCurrentLocation checks isConnected.
        buildGoogleApiClient();

        if (geoPoint != null) {
            hasDefaultLocation = true;
        }

        // May finish asynchronously: if a permission is missing, work resumes in
        // onRequestPermissionsResult.
        selectCurrentLocation();
    }

    /**
     * Asks only for permissions not yet granted. Example: fine missing and coarse granted gives a
     * request for fine alone; if both are granted it goes straight to doSelectCurrentLocation.
     */
    private void requestPermissions() {

        ArrayList<String> permissionsToCheck = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsToCheck.add(permissions[i]);
            }
        }

        if (permissionsToCheck.size() > 0) {
            String[] perms = new String[permissionsToCheck.size()];

            ActivityCompat.requestPermissions(this, permissionsToCheck.toArray(perms),
                    REQUEST_PERMISSIONS);
        } else {
            doSelectCurrentLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles every request code the same way and continues only if no entry was denied.
        boolean permissionGrated = true;
        for (int i = 0; i < grantResults.length; i++) {
            // Any denied entry clears the flag. An empty grantResults array leaves the flag true.
            if (grantResults[i] <= PackageManager.PERMISSION_DENIED) {
                permissionGrated = false;
            }
        }

        if (permissionGrated) {
            doSelectCurrentLocation();
        } else {
            //Mostar dialogo
            TimbritDialog.with(MapsActivity.this).showError(R.string.no_gps_permission_desc);
        }
    }

    /**
     * Select the current location
     */
    public void selectCurrentLocation() {

        requestPermissions();

    }

    /**
     * Needs at least one of fine or coarse location. It prefers the network provider and reads GPS
     * only when network gave no last-known fix; each provider it uses also registers this activity
     * for updates, removed in onDestroy.
     */
    public void doSelectCurrentLocation() {
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            TimbritDialog.with(MapsActivity.this).showError(R.string.no_gps_permission_desc);
        } else {
            Location location = null;
            try {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With neither provider on, location stays null and the fused provider below is
                // the only source.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    // no network provider is enabled
                } else {

                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);


                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        }
                    }

                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);


                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception thrown during the provider calls is logged, and location keeps
                // whatever value it had reached.
                e.printStackTrace();
            }

            if (mGoogleMap != null) {
                // Allowed here because the check above confirmed a location permission.
                mGoogleMap.setMyLocationEnabled(true);

                if (hasDefaultLocation) {
                    // The preset point stays selected: later fixes are ignored as after a pick,
                    // and the next confirm returns it.
                    hasDefaultLocation = false;
                    mustFinish = true;
                } else if (location != null) {
                    setLocationFromCoordinates(location);
                } else if (mGoogleApiClient.isConnected()) {
                    // Needs a connected client; until then, the fused updates that onConnected
                    // requests bring the position. A null result is ignored by
                    // setLocationFromCoordinates(Location).
                    setLocationFromCoordinates(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                }

                //Verificando si ya tenemos valores
                if (geoPoint != null) {
                    // Draws the preset point at once; any geocode started above finishes later and
                    // replaces this marker through setSelectedLocation.
                    setSelectedLocation(geoPoint, address);
                }
            }
        }


    }

    /**
     * Null locations are skipped, so callers may pass a missing last-known fix directly.
     */
    private void setLocationFromCoordinates(Location location) {
        if (location != null) {
            LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
            setLocationFromCoordinates(coordinates);
        }
    }

    private void findPlaceById(AutoCompletePlace item) {
        String id = item.getId();

        // Stored before the connection check, so the pick is remembered even when no lookup
        // follows.
        mSelectedPlace = item;

        if (!TextUtils.isEmpty(id) && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            hasDefaultLocation = false;
            // From now on device fixes no longer override the picked place.
            mustFinish = true;

            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.search_location);
            final MapsActivity activity = this;
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, id);
            placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(PlaceBuffer places) {
                    // The loading dialog is dismissed on both branches; the error is shown 1000 ms
                    // after the dismissal.
                    if (places.getStatus().isSuccess() && places.getCount() > 0) {
                        final Place place = places.get(0);

                        mAdapter.clear();
                        dialog.dismiss();
                        // The suggestion text becomes defaultName; with mSelectedPlace set,
                        // GeoTask uses it as the address instead of the geocoded one.
                        setLocationFromCoordinates(place.getLatLng(), mSelectedPlace.getDescription().toString());

                    } else {
                        dialog.dismiss();

                        Helpers.setTimeout(new Runnable() {
                            @Override
                            public void run() {
                                TimbritDialog.with(activity).showError(R.string.place_not_found);
                            }
                        },1000);
                    }
                    // Released on both branches once the buffer has been read.
                    places.release();
                }
            });
        }
    }

    /**
     * Runs resultLocation 1000 ms later on the looper of the thread that calls this method.
     */
    private void delayedResultLocation() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultLocation();
            }
        }, 1000);

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Balanced-power fused updates every 1000 ms, requested only if a location permission is
        // already granted when the connection completes.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(MapsActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MapsActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

        if (mAdapter != null) {
            // The adapter gets the client only after connecting, so suggestion lookups can use a
            // live connection.
            mAdapter.setGoogleApiClient(mGoogleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    public void setLocationFromCoordinates(LatLng coordinates) {
        setLocationFromCoordinates(coordinates, null);
    }

    /**
     * Also moves the adapter's origin to these coordinates. Any running GeoTask is cancelled
     * first, so only the newest lookup reaches setSelectedLocation.
     */
    public void setLocationFromCoordinates(LatLng coordinates, String defaultName) {
        mAdapter.setOrigin(coordinates);
        cancelGeoTask();
        mGeoTask = new GeoTask(this, coordinates, defaultName);

        // Cuando la versión es menor a la API 11 le pedimos que use el método antiguo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mGeoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mGeoTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the platform provider updates registered in doSelectCurrentLocation.
        cancelGeoTask();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    private void cancelGeoTask() {
        if (mGeoTask != null && mGeoTask.getStatus() != AsyncTask.Status.FINISHED) {
            // AsyncTask skips onPostExecute for a cancelled task, so a stale geocode never
            // overwrites the selection.
            mGeoTask.cancel(true);
        }
    }


    /**
     * Autocomplete text
     *
     * @param text
     */
    public void setAutoCompleteText(final String text) {
        // runOnUiThread lets GeoTask and other callers use this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is detached while the text changes, so setting text in code does not
                // open a suggestion list.
                autoCompleteTextView.setAdapter(null);
                autoCompleteTextView.setText(text);
                autoCompleteTextView.setAdapter(mAdapter);
                autoCompleteTextView.clearFocus();
            }
        });

    }


    /**
     * Stores both values even when geoPoint is null, but draws only for a non-null point. Within
     * this class every call comes after onMapReady has set mGoogleMap. It replaces the previous
     * marker, so the map shows at most one.
     */
    public void setSelectedLocation(GeoPoint geoPoint, String address) {
            this.geoPoint = geoPoint;
            this.address = address;

        if (geoPoint != null) {
            LatLng coordinates = new LatLng(geoPoint.getLat(), geoPoint.getLng());

            if (mCurrLocationMarker != null) {
                mCurrLocationMarker.remove();
            }

            //Place current location marker
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(coordinates);
            markerOptions.title(address);

            // Orange marker whose title is the address, shown at once through showInfoWindow
            // below.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));

            mCurrLocationMarker = mGoogleMap.addMarker(markerOptions);

            //move map camera
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
            // The camera is centered first, then animated to ZOOM_MAP.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_MAP));
            mCurrLocationMarker.showInfoWindow();
            this.setAutoCompleteText(address);
        }
    }

    /**
     * Checks run in order: missing geoPoint, empty address, then empty details only in extraMode.
     * Example: geoPoint set, address "Main St", details empty, extraMode true shows the detail
     * error; with extraMode false it finishes with RESULT_OK.
     */
    public void resultLocation() {
        if (hasDefaultLocation) {
            hasDefaultLocation = false;
            mustFinish = true;
            selectCurrentLocation();
        } else {
            String address_details = mAddressDetails.getText().toString();

            Intent intent = new Intent();
            if (geoPoint == null) {
                TimbritDialog.with(this).showError(R.string.error_place_nogeopoint);
            } else if (address == null || TextUtils.isEmpty(address)) {
                TimbritDialog.with(this).showError(R.string.error_place_nogeopoint);
            } else if ((address_details == null || TextUtils.isEmpty(address_details)) && extraMode == true) {
                TimbritDialog.with(this).showError(R.string.error_place_detail);
            } else {
                intent.putExtra(EXTRA_GEOPOINT, geoPoint.toJson());
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_ADDRESS_DETAILS, address_details);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {


        // Accepts fixes only while no place has been picked and no preset or update request is
        // pending.
        if (!mustFinish && !hasDefaultLocation) {
            mLastLocation = location;
            if (mCurrLocationMarker != null) {
                mCurrLocationMarker.remove();
            }

            LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());

            // R.string.your_position becomes the address only if geocoding fails or a place was
            // picked earlier; otherwise GeoTask uses the formatted address.
            setLocationFromCoordinates(coordinates, getString(R.string.your_position));

            if (mGoogleApiClient != null) {
                // Fused updates stop after the first accepted fix. Platform updates stay until
                // onDestroy, so fixes at least a minute and 10 m apart can still move the
                // selection until mustFinish is set.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }



    /**
     * Reverse-geocodes one coordinate pair off the UI thread. doInBackground returns either the
     * address list or the caught GeocoderException, and onPostExecute sorts them by type.
     */
    private final class GeoTask extends AsyncTask<Void, Void, Object> {

        private final Geocoder mGeocoder;

        private final LatLng mCoordinates;

        private final String mDefaultName;

        private GeoTask(final Context context, final LatLng coordinates, final String defaultName) {
            mCoordinates = coordinates;
            mDefaultName = defaultName;
            // Built on the calling thread with the default locale and the maps key resource.
            mGeocoder = new Geocoder(context, Locale.getDefault(), getString(R.string.google_maps_key));
        }

        /**
         * Background processing.
         */
        @Override
        protected Object doInBackground(final Void... params) {
            try {
                // Asks for up to five results; only the first is used.
                return mGeocoder.getFromLocation(mCoordinates.latitude, mCoordinates.longitude, 5,
                        true);
            } catch (final GeocoderException e) {
                return e;
            }
        }

        /**
         * UI setup.
         */
        @Override
        protected void onPostExecute(final Object result) {
            // meta holds [primary, secondary] but only meta.get(0) becomes the address. On
            // geocoder failure the address is mDefaultName, which can be null; on an empty result
            // it stays "", which resultLocation rejects.
            List<String> meta = new ArrayList<String>();
            GeoPoint point = new GeoPoint(mCoordinates.latitude, mCoordinates.longitude);
            String address = "";

            if (result instanceof GeocoderException) {
                meta.add(mDefaultName);
                meta.add(mDefaultName);

                address = meta.get(0);
            } else {

                final List<Address> addresses = (List<Address>) result;
                if (addresses != null && addresses.size() > 0) {
                    Address addressG = addresses.get(0);
                    meta = new ArrayList<String>();

                    //Primary address
                    String subAddress = "";

                    if (addressG.getLocality() != null) {
                        subAddress = subAddress + addressG.getLocality();
                    }

                    if (addressG.getAdministrativeAreaLevel2() != null) {
                        // A district with the same name as the locality is not repeated. Example:
                        // locality "Springfield", level 2 "Springfield" and postal "12345" in
                        // country "X" give "12345 Springfield, X".
                        if (!addressG.getAdministrativeAreaLevel2().equals(addressG.getLocality())) {
                            subAddress = subAddress + ", " + addressG.getAdministrativeAreaLevel2();
                        }
                    } else {
                        if (addressG.getAdministrativeAreaLevel1() != null && !addressG.getAdministrativeAreaLevel1().equals(addressG.getLocality())) {
                            subAddress = subAddress + ", " + addressG.getAdministrativeAreaLevel1();
                        }
                    }

                    //Secondary address
                    subAddress = addressG.getPostalCode() + " " + subAddress + ", " + addressG.getCountry();

                    String primary = addressG.getFormattedAddress();

                    // Example: after a suggestion pick, the description replaces the formatted
                    // address; a later device fix with "your position" also replaces it, because
                    // mSelectedPlace is still set.
                    if (mDefaultName != null && mSelectedPlace != null) {
                        primary = mDefaultName;
                    }

                    meta.add(primary);
                    meta.add(subAddress);

                    address = meta.get(0);
                }

            }
            // The marker uses the requested coordinates, not the geocoded ones, so it stays
            // exactly where the fix or place put it.
            setSelectedLocation(point, address);

        }
    }
}
