/*
 * Shows one service request: images, category, requester, description, date and time, address and
 * a map marker. When a professional is logged in, it also offers buttons to quote the request or
 * open its chat. onCreate takes the viewer's role from the logged-in professional and decodes the
 * request from either a request-professional extra (which carries the request) or a bare request
 * extra. It then fills the views through bindData and asks for the map, which later calls
 * onMapReady and updateMap to place a marker at the request's geopoint. For a professional, the
 * address and map stay hidden unless the budget is accepted, and a rejected budget hides the chat.
 * A quote form that returns RESULT_OK closes this screen.
 */
package com.pelmemex.timbrit.ui.solicitud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.components.ViewPagerGallery;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionFormActivity;

public class SolicitudActivity extends TimbritActivity implements OnMapReadyCallback {

    /**
     * Holds a Request serialized to JSON by the request repository.
     */
    public static final String EXTRA_REQUEST = "EXTRA_REQUEST";
    /**
     * Holds a RequestProfessional as JSON. onCreate checks it before EXTRA_REQUEST.
     */
    public static final String EXTRA_REQUEST_PRO = "EXTRA_REQUEST_PRO";
    /**
     * The request code for the quote form, matched in onActivityResult.
     */
    public static int REQUEST_BUDGET = 1;

    ImageView categoryIcon;
    TextView categoryTitle;
    TextView userNameTextView;
    TextView descTextView;
    TextView dateTextView;
    TextView timeTextView;
    Button ctaBudget;
    Button ctaChat;
    TextView chatBadge;


    TextView infoAddressText;
    TextView infoAddressDescText;

    ViewPagerGallery gallery;

    Request request;
    RequestProfessional requestProfessional;
    SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady delivers the map, and updateMap checks for that.
     */
    private GoogleMap mMap;

    boolean isProfessional = false;

    LinearLayout ctaContainer;

    LinearLayout infoAddress;
    LinearLayout infoAddressDesc;

    public static Intent createIntent(Context context, Request request){
        Intent intent  = new Intent(context, SolicitudActivity.class);
        intent.putExtra(EXTRA_REQUEST, LoopbackClient.getInstance().getModels().getRequestRepository().toJson(request));
        return intent;
    }

    public static Intent createIntent(Context context, RequestProfessional requestProfessional){
        Intent intent  = new Intent(context, SolicitudActivity.class);
        intent.putExtra(EXTRA_REQUEST_PRO, LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().toJson(requestProfessional));
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud);

        // The role comes only from whether a professional is logged in, not from which extra was
        // passed.
        isProfessional = Professional.getCurrent() != null;

        gallery = findViewById(R.id.gallery);
        categoryIcon = findViewById(R.id.request_category_icon);
        ctaContainer = findViewById(R.id.cta_container_next);



        infoAddress = findViewById(R.id.cotizacion_address_container);
        infoAddressDesc = findViewById(R.id.cotizacion_address_desc_container);

        infoAddressText = findViewById(R.id.cotizacion_address);
        infoAddressDescText = findViewById(R.id.cotizacion_address_desc);

        chatBadge = findViewById(R.id.chat_badge);



        categoryTitle = findViewById(R.id.request_category_title);
        userNameTextView = findViewById(R.id.request_user_name);
        descTextView = findViewById(R.id.request_desc);
        dateTextView = findViewById(R.id.request_date);
        timeTextView = findViewById(R.id.request_time);
        ctaBudget = findViewById(R.id.cta_budget);
        ctaBudget.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                createBudget();
            }
        });
        ctaChat = findViewById(R.id.cta_chat);
        ctaChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });


        Bundle extras = getIntent().getExtras();
        // Without extras, request stays null and bindData is skipped.
        if(extras == null) {
            this.request = null;
            this.requestProfessional = null;
        } else {

            // The request is taken from the pairing. The button label follows the same budget test
            // that createBudget uses to pick its path.
            if (extras.getString(EXTRA_REQUEST_PRO) != null){
                this.requestProfessional = LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().fromJson(extras.getString(EXTRA_REQUEST_PRO));
                this.request = this.requestProfessional.getRequest();

                if (this.requestProfessional.getBudget() != null){
                    ctaBudget.setText(R.string.show_budget);
                } else {
                    ctaBudget.setText(R.string.cotizar);
                }

            } else if (extras.getString(EXTRA_REQUEST) != null){
                this.request = LoopbackClient.getInstance().getModels().getRequestRepository().fromJson(extras.getString(EXTRA_REQUEST));
                // A bare request with no user falls back to the logged-in user, so bindData can
                // fill the requester line.
                if (this.request.getUser() == null) {
                    this.request.setUser(User.getCurrent());
                }
            }

            // Marks this pairing's notification as read for the current professional, but only
            // when the screen was opened with a pairing.
            if (Professional.getCurrent() != null && this.requestProfessional != null){
                LoopbackClient.getInstance().getModels().getNotificationRepository().read(Professional.getCurrent().getId().toString(), this.requestProfessional.getId().toString());
            }

            bindData();
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads in the background. onMapReady runs later, after bindData has already set
        // request.
        mapFragment.getMapAsync(this);

        // Non-professionals see the address and map but no action buttons.
        if (!isProfessional) {
            ctaContainer.setVisibility(View.GONE);
        } else {
            // The address and map start hidden for professionals and come back only for an
            // accepted budget. This branch reads requestProfessional without a null check.
            infoAddress.setVisibility(View.GONE);
            infoAddressDesc.setVisibility(View.GONE);
            mapFragment.getView().setVisibility(View.GONE);

            if (this.requestProfessional.getRoom() != null)  {
                // The badge shows the professional-side unread count, so 3 shows as "3".
                // bringToFront keeps the badge drawn over its siblings.
                if (this.requestProfessional.getRoom().getUnreadedProfessional() > 0) {
                    chatBadge.setVisibility(View.VISIBLE);
                    chatBadge.bringToFront();
                    chatBadge.setText(String.valueOf(this.requestProfessional.getRoom().getUnreadedProfessional()));
                } else {
                    chatBadge.setVisibility(View.GONE);
                }

            } else {
                chatBadge.setVisibility(View.GONE);
            }

            if (this.requestProfessional.getBudget() != null) {
                // An accepted budget reveals the location. A rejected one removes the chat button
                // and badge, and marks the room's notification as read when a room exists.
                if (this.requestProfessional.getBudget().enumStatus() == Budget.Status.accepted){
                    infoAddress.setVisibility(View.VISIBLE);
                    infoAddressDesc.setVisibility(View.VISIBLE);
                    mapFragment.getView().setVisibility(View.VISIBLE);
                } else if (this.requestProfessional.getBudget().enumStatus() == Budget.Status.rejected){
                    ctaChat.setVisibility(View.GONE);
                    chatBadge.setVisibility(View.GONE);
                    if (this.requestProfessional.getRoom() != null) {
                        LoopbackClient.getInstance().getModels().getNotificationRepository().read(Professional.getCurrent().getId().toString(), this.requestProfessional.getRoom().getId().toString());
                    }
                }
            }
        }




    }

    /**
     * With an existing budget, it is serialized and decoded again, and the decoded Budget gets the
     * pairing attached before it is handed to the viewer screen. Without one, the quote form opens
     * for a result.
     */
    private void createBudget() {
        if (this.requestProfessional.getBudget() != null) {
            String jsonBudget = LoopbackClient.getInstance().getModels().getBugdetRepository().toJson(this.requestProfessional.getBudget());
            Budget budget = LoopbackClient.getInstance().getModels().getBugdetRepository().fromJson(jsonBudget);
            budget.setRequestprofessional(this.requestProfessional);

            Intent intent = CotizacionActivity.createIntent(this, budget);
            startActivity(intent);
        } else {
            Intent intent = CotizacionFormActivity.createIntent(this, requestProfessional);
            // Starting it for a result lets onActivityResult close this screen after a successful
            // quote.
            startActivityForResult(intent, REQUEST_BUDGET);
        }

    }

    public void openChat(){
        Intent intent = ChatActivity.createIntent(this, requestProfessional);
        startActivity(intent);
    }

    /**
     * Requires request to be non-null, because it is read with no check.
     */
    private void bindData() {

        // The gallery appears only when there is at least one image.
        if (this.request.getImages()!= null && this.request.getImages().size() > 0){
            gallery.setImages(this.request.getImages());
            gallery.setVisibility(View.VISIBLE);
        } else {
            gallery.setVisibility(View.GONE);
        }

        // Only the first category and the first subcategory are used, so Plumbing with the
        // subcategory Leaks gives the title "Plumbing: Leaks".
        if (this.request.getCategories() != null && this.request.getCategories().size() > 0){
            Category category = this.request.getCategories().get(0);
            GlideApp.with(this)
                    .load(category.getIcon().getsUrl())
                    .fitCenter()
                    .centerCrop()
                    .dontAnimate()
                    .into(categoryIcon);

            String rubro = category.getName();

            if (this.request.getSubcategories() != null && this.request.getSubcategories().size() > 0){
                Subcategory subcategory = this.request.getSubcategories().get(0);
                rubro = rubro + ": " + subcategory.getName();
            }

            categoryTitle.setText(rubro);

        }



        if (this.request.getUser() != null){
            // The requester's name is followed by the fixed suffix " solicita:".
            userNameTextView.setText(this.request.getUser().getName()+" solicita:");
        }

        descTextView.setText(this.request.getDesc());

        // Date and time are objects with names. When either is missing, its view keeps whatever
        // text the layout gives it.
        if (this.request.getDate() != null){
            dateTextView.setText(this.request.getDate().getName());
        }
        if (this.request.getTime() != null){
            timeTextView.setText(this.request.getTime().getName());
        }

        infoAddressText.setText(this.request.getAddress());
        infoAddressDescText.setText(this.request.getDetails());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        updateMap();
    }

    public void updateMap (){
        // A marker is placed only when both the map and the request's geopoint are present.
        if (mMap != null && this.request.getGeopoint() != null){

            // runOnUiThread runs the block at once when already on the main thread, and otherwise
            // posts it there.
            runOnUiThread(new Runnable(){
                @Override
                public void run(){

                    LatLng markerPosition = new LatLng(SolicitudActivity.this.request.getGeopoint().getLat(), SolicitudActivity.this.request.getGeopoint().getLng());
                    // The camera centers on the marker at zoom level 14 and animates there after
                    // the marker is added.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(markerPosition)
                            .zoom(14)
                            .build();

                    SolicitudActivity.this.mMap.addMarker(new MarkerOptions().position(markerPosition).title(SolicitudActivity.this.request.getAddress()));

                    SolicitudActivity.this.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the quote form closes this screen. A cancelled form leaves
        // it open.
        if (requestCode == REQUEST_BUDGET && resultCode == RESULT_OK) {
            finish();
        }
    }
}
