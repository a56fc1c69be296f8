/*
 * Saves requests and a professional through the backend and opens their screens to check the map
 * on each. Each screen's map must put its markers on the saved point, titled with the saved
 * address, with the camera centred there at zoom 14. A request saved with neither point nor
 * address must leave its screen's map without markers. The map comes from MapsActivityTest.map,
 * and the Backend helpers wait for it, so every check waits on asynchronous map and network work
 * rather than assuming it is done.
 */
package com.pelmemex.timbrit.ui.components;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.screenshot;
import static com.pelmemex.timbrit.ui.components.MapsActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.listing.ProfesionalProfileActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A request's and a professional's place on their screens' maps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMarkerTest {

    /**
     * Application context used only to build the intents that open each screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The request as the user's request list reads it from the backend. */
    private static Request savedRequest(User user, GeoPoint point, String address) {
        Request request = new Request();
        // The repository is set before saving so that save() can send the request through the
        // shared LoopbackClient.
        request.setRepository(LoopbackClient.getInstance().getModels().getRequestRepository());
        request.setUserId(user.getId().toString());
        request.setDesc("Cambiar una cerradura");
        request.setCategoryIds(new ArrayList<>(Arrays.asList("cat3")));
        request.setGeopoint(point);
        request.setAddress(address);
        // The test expects save() to return null, so any non-null result fails the test here
        // before the read-back.
        assertEquals(null, save(request));
        // Filter on the id the save just assigned and include the related collections, so the
        // returned object carries the same relations a list screen receives, not just the fields
        // built locally.
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", request.getId());
        filter.getInclude().addAll(Arrays.asList("images", "categories", "subcategories", "budget"));
        // get(0) takes the first match and throws if the read-back finds nothing.
        return find(LoopbackClient.getInstance().getModels().getRequestRepository(), filter).get(0);
    }

    /** Every marker (a screen may draw the same one again) is at the point, titled with the address. */
    private static void assertMarked(FragmentActivity activity, double lat, double lng, String address) {
        GoogleMap map = map(activity);
        // Markers appear only once the map is ready and the screen has drawn. Without this wait an
        // empty marker list would let the loop below pass with nothing checked.
        await(() -> !map.getMarkers().isEmpty());
        for (Marker marker : map.getMarkers()) {
            assertEquals(new LatLng(lat, lng), marker.getPosition());
            assertEquals(address, marker.getTitle());
        }
        // Besides the markers, the camera must be centred exactly on the point, and the zoom is
        // compared with a delta of 0.
        assertEquals(new LatLng(lat, lng), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void requestAndProfessionalScreensMarkTheirPlace() throws Exception {
        Backend.reset();
        User user = Backend.signInUser();
        Request request = savedRequest(user, GeoPoint.build(-34.6081, -58.3703), "Balcarce 50");
        // setup() runs the activity through create, start and resume, so the screen has already
        // asked for its map when assertMarked looks.
        SolicitudActivity solicitud = Robolectric.buildActivity(SolicitudActivity.class, SolicitudActivity.createIntent(app, request)).setup().get();
        assertMarked(solicitud, -34.6081, -58.3703, "Balcarce 50");
        assertEquals("Balcarce 50", ((TextView) solicitud.findViewById(R.id.cotizacion_address)).getText().toString());
        screenshot(solicitud, "solicitud-map");

        // A request with a null point and a null address checks that the screen adds no marker at
        // all rather than one at some default place.
        Request pointless = savedRequest(user, null, null);
        SolicitudActivity without = Robolectric.buildActivity(SolicitudActivity.class, SolicitudActivity.createIntent(app, pointless)).setup().get();
        // There is no wait here: the markers are read as soon as the map is handed over.
        assertTrue(map(without).getMarkers().isEmpty());

        // A fresh email from Backend.uniqueEmail keeps this account from clashing with other users
        // created against the same backend.
        Professional professional = LoopbackClient.getInstance().getModels().getProfessionalRepository().createUser(Backend.uniqueEmail("pro"), "secret1");
        professional.setName("Pablo");
        professional.setCategoryIds(new ArrayList<>(Arrays.asList("cat3")));
        professional.setTimetables(Timetable.createDefaultTimetables());
        professional.setAddress("Defensa 961");
        professional.setGeopoint(GeoPoint.build(-34.62095, -58.37189));
        assertEquals(null, save(professional));
        ProfesionalProfileActivity profile = Robolectric.buildActivity(ProfesionalProfileActivity.class, ProfesionalProfileActivity.createIntent(app, professional)).setup().get();
        // The profile fills in its data asynchronously. Waiting for the address card first means
        // the map is checked after the professional's data has reached the screen.
        await(() -> "Defensa 961".equals(((TextView) profile.findViewById(R.id.card_professional_address)).getText().toString()));
        assertMarked(profile, -34.62095, -58.37189, "Defensa 961");
        screenshot(profile, "professional-map");
    }
}
