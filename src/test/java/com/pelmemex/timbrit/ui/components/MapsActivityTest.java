/*
 * Drives MapsActivity, the location picker, under Robolectric. GPS fixes are fed through the
 * shadow LocationManager, permission prompts are answered through the shadow activity, and the
 * GoogleMap is taken from the screen's SupportMapFragment. The tests open the picker with no
 * point, with a given point, and from UserProfileActivity's geo selector. They follow the marker,
 * camera, search text and result extras as the device position, an autocomplete pick or a
 * confirmation changes them. Every test starts from Backend.reset() in setUp. The map and markerAt
 * helpers are package-visible so that MapMarkerTest reuses them.
 */
package com.pelmemex.timbrit.ui.components;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.dialogText;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.login.UserProfileActivity;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The location picker opened as its callers open it, on the map, location and places stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {

    /**
     * Both the fine and the coarse location permission; tests that skip the prompt grant these
     * before opening the screen.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Backend.reset();
    }

    /** Puts the device at the point, as its GPS would. */
    private void deviceAt(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The fix is fed through the shadow LocationManager so that the app receives it as the GPS
        // provider's. Each test calls this before open(), so the fix is already there when the
        // screen starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static MapsActivity open(Intent intent) {
        // windowFocusChanged(true) gives the window focus. AutoCompleteTextView only shows its
        // drop-down when the window has focus, so the prediction popup test depends on this.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().windowFocusChanged(true).get();
        latestDialog();
        return maps;
    }

    /** The user's answer to the location permission the screen asked for. */
    private void answer(Activity activity, boolean allow) {
        // The screen must already have asked for permission; the length check fails the test if it
        // never did.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(asked.requestedPermissions.length > 0);
        if (allow) {
            // Only an allowed answer grants the permissions, so after a denial the permission
            // checks keep failing, as on a device.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // One result per requested permission, all the same. With the two LOCATION permissions,
        // allowing gives {GRANTED, GRANTED}.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Robolectric records the request but does not answer it, so the activity's callback is
        // called directly with the request's own code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    static GoogleMap map(FragmentActivity activity) {
        // getMapAsync hands the map to a callback, and the reference holds it until await returns
        // it.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        return await(map);
    }

    /** Waits for the single marker to be at the point and answers it. */
    static Marker markerAt(FragmentActivity activity, double lat, double lng) {
        GoogleMap map = map(activity);
        // Waits until there is exactly one marker at exactly this point. A second marker, or the
        // marker still at an earlier position, keeps the wait going.
        await(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(new LatLng(lat, lng)));
        return map.getMarkers().get(0);
    }

    private static String search(Activity maps) {
        return ((AutoCompleteTextView) maps.findViewById(R.id.autoCompleteTextView)).getText().toString();
    }

    @Test
    public void withoutAPointTheDevicePositionIsMarkedOnceLocationIsAllowed() throws Exception {
        deviceAt(-34.6012, -58.3835);
        MapsActivity maps = open(MapsActivity.createIntent(app, null, null));

        // Denying first checks that the screen explains the refusal in a dialog and marks nothing.
        answer(maps, false);
        assertEquals(app.getString(R.string.no_gps_permission_desc), dialogText());
        latestDialog().dismiss();
        assertTrue(map(maps).getMarkers().isEmpty());

        // The update-location button asks for permission again, and this time it is allowed.
        maps.findViewById(R.id.btnUpdateLocation).performClick();
        answer(maps, true);
        Marker marker = markerAt(maps, -34.6012, -58.3835);
        assertEquals("Cerrito 628, C1010 CABA, Argentina", marker.getTitle());
        // After the device position resolves, the marker's info window is open and the search box
        // holds the same title.
        assertTrue(marker.isInfoWindowShown());
        assertEquals(marker.getTitle(), search(maps));
        // The device position is shown at zoom 15, unlike the zoom 14 of a fixed point in
        // MapMarkerTest.
        assertEquals(15f, map(maps).getCameraPosition().zoom, 0f);
        assertEquals(marker.getPosition(), map(maps).getCameraPosition().target);
        screenshot(maps, "maps-device-position");
    }

    @Test
    public void aPickedPredictionIsMarkedWithItsAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        deviceAt(-34.6037, -58.3816);
        MapsActivity maps = open(MapsActivity.createIntent(app, null, null));
        markerAt(maps, -34.6037, -58.3816);
        AutoCompleteTextView search = maps.findViewById(R.id.autoCompleteTextView);
        search.requestFocus();

        // A two-letter query must not open the suggestion popup; the longer query below must.
        search.setText("co");
        latestDialog();
        assertFalse(search.isPopupShowing());

        search.setText("colon");
        await(search::isPopupShowing);
        // The popup's ListView is only reachable through AutoCompleteTextView's private mPopup
        // field, read here by reflection.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        assertEquals("Teatro Colón, Cerrito 628, C1010 CABA, Argentina", list.getItemAtPosition(0).toString());
        // Picking the first prediction should move the single marker from the device position to
        // the place's own point.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Marker marker = markerAt(maps, -34.601065, -58.383030);
        assertEquals("Teatro Colón, Cerrito 628, C1010 CABA, Argentina", marker.getTitle());
        assertEquals(marker.getTitle(), search(maps));
        screenshot(maps, "maps-picked-place");
    }

    @Test
    public void aGivenPointStaysMarkedUntilTheDevicePositionIsAskedFor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The device is placed far from the given point, so the marker's position shows which
        // source the screen used.
        deviceAt(4.6019, -74.0722);
        // This overload also carries address details, which must appear in the details field.
        Intent intent = MapsActivity.createIntent(app, GeoPoint.build(-34.6081, -58.3703), "Balcarce 50", "Piso 2");
        MapsActivity maps = open(intent);
        assertEquals("Balcarce 50", markerAt(maps, -34.6081, -58.3703).getTitle());
        assertEquals("Balcarce 50", search(maps));
        assertEquals("Piso 2", ((EditText) maps.findViewById(R.id.address_details)).getText().toString());
        // btnCancel is the button that returns the chosen place; with a given point it returns the
        // given address unchanged.
        maps.findViewById(R.id.btnCancel).performClick();
        assertEquals("Balcarce 50", shadowOf(maps).getResultIntent().getStringExtra(MapsActivity.EXTRA_ADDRESS));

        // Reopening with the same intent checks that the given point wins over the device fix
        // until the update button is pressed.
        MapsActivity again = open(intent);
        markerAt(again, -34.6081, -58.3703);
        again.findViewById(R.id.btnUpdateLocation).performClick();
        assertEquals("Cra. 6 #15-88, Bogotá, Colombia", markerAt(again, 4.6019, -74.0722).getTitle());
        // Moving to the device position does not close the screen.
        assertFalse(again.isFinishing());
    }

    @Test
    public void aConfirmedPlaceGoesBackToTheProfileAndIsSaved() throws Exception {
        User user = Backend.signInUser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        deviceAt(4.6458, -74.0777);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, UserProfileActivity.createIntent(app, user)).setup().get();
        profile.findViewById(R.id.register_select_geo).performClick();
        // The intent is taken from the profile's own startActivityForResult, so the picker opens
        // exactly as the profile opens it.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        MapsActivity maps = open(intent);
        markerAt(maps, 4.6458, -74.0777);

        // Confirming with a position but empty details shows an error dialog and keeps the screen
        // open.
        maps.findViewById(R.id.btnCancel).performClick();
        assertEquals(app.getString(R.string.error_place_detail), dialogText());
        assertFalse(maps.isFinishing());
        latestDialog().dismiss();

        ((EditText) maps.findViewById(R.id.address_details)).setText("Tribuna norte");
        maps.findViewById(R.id.btnCancel).performClick();
        assertTrue(maps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        Intent result = shadowOf(maps).getResultIntent();
        assertEquals("Cra. 30 #57-60, Bogotá, Colombia", result.getStringExtra(MapsActivity.EXTRA_ADDRESS));
        assertEquals("Tribuna norte", result.getStringExtra(MapsActivity.EXTRA_ADDRESS_DETAILS));
        // The point travels as JSON and is parsed back with GeoPoint.fromJson.
        assertEquals(4.6458, GeoPoint.fromJson(result.getStringExtra(MapsActivity.EXTRA_GEOPOINT)).getLat(), 0);

        // Handing the result back with the same intent lets the profile match it to its pending
        // request.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("Cra. 30 #57-60, Bogotá, Colombia", ((SelectOptionComponent) profile.findViewById(R.id.register_select_geo)).getTextLabel());
        profile.findViewById(R.id.save_buttom).performClick();
        await(profile::isFinishing);
        AtomicReference<User> read = new AtomicReference<>();
        // The user is read back from the backend rather than from the profile, so the check covers
        // what was actually stored. A failed read turns into an AssertionError.
        LoopbackClient.getInstance().getModels().getUserRepository().findById(user.getId(), new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                read.set(object);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        User stored = await(read);
        assertEquals("Cra. 30 #57-60, Bogotá, Colombia", stored.getAddress());
        assertEquals("Tribuna norte", stored.getDetails());
        assertEquals(-74.0777, stored.getGeopoint().getLng(), 0);
    }

    @Test
    public void withoutAnyPositionConfirmingAsksToChooseOneAndAClosedScreenStopsListening() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The controller is kept so that the lifecycle can be driven to destroy later in the test.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, MapsActivity.createIntent(app, null, null)).setup().windowFocusChanged(true);
        MapsActivity maps = controller.get();
        assertTrue(map(maps).getMarkers().isEmpty());

        maps.findViewById(R.id.btnCancel).performClick();
        // With no permission answer and no fix, there is no point to return, so confirming shows
        // the error and leaves the screen open.
        assertEquals(app.getString(R.string.error_place_nogeopoint), dialogText());
        assertFalse(maps.isFinishing());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // While the screen is open it is registered with the LocationManager for updates.
        // Destroying it must remove it, so a closed screen receives no more fixes.
        assertTrue(locations.getLocationUpdateListeners().contains(maps));
        controller.pause().stop().destroy();
        assertFalse(locations.getLocationUpdateListeners().contains(maps));
    }
}
