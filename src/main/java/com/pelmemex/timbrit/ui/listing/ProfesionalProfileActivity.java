/*
 * Shows one professional's full profile, built from a Professional serialized as JSON in the
 * launching Intent, plus an optional Request that turns on the request button. onCreate inflates
 * the layout, looks up the views and asks for the map asynchronously. onPostResume decodes the
 * extras. When the professional has no category list it first downloads the full record and then
 * binds; otherwise it binds at once. bindData and onMapReady both call updateMap, so the marker is
 * drawn whichever of the map or the data arrives last. If the full record cannot be loaded, the
 * activity closes.
 */
package com.pelmemex.timbrit.ui.listing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.services.ImageService;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.rating.RatingsActivity;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProfesionalProfileActivity extends TimbritActivity implements OnMapReadyCallback {

    /**
     * Extra key for the professional's JSON; createIntent always sets it and onPostResume always
     * reads it.
     */
    public static final String EXTRA_INTENT = "EXTRA_INTENT";
    /**
     * Extra key for the optional request JSON; it is absent when no request is given, which leaves
     * the request button hidden.
     */
    public static final String EXTRA_REQUEST = "EXTRA_REQUEST";


    /**
     * Replaced by the downloaded record when the fetch in onPostResume succeeds; click listeners
     * read this field when clicked, so they use the latest value.
     */
    private Professional professional;
    /**
     * Request this profile was opened for, or null; it decides whether the button shows and is
     * passed to createRequest.
     */
    private Request request;

    // View Objects
    private ImageView bgImageView;
    private TextView nameTextView;
    private TextView rubroTextView;
    private CircleImageView pictureImageView;
    private TextView addressTextView;
    private TextView distanceTextView;
    private TextView descTextView;
    private TextView corpTextView;
    private LinearLayout timetableLayout;
    private FloatingActionButton btnTimbrar;
    AppCompatRatingBar ratingBar;
    private Button ctaRatings;
    /**
     * Assigned only in onMapReady; updateMap does nothing while it is still null.
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Root of the profile content, kept invisible while the full record downloads.
     */
    LinearLayout container;


    public static Intent createIntent(Context context, Professional p) {
        return createIntent(context, p, null);
    }

    /**
     * Both models travel as JSON strings produced by their repositories, and the receiving
     * activity rebuilds them with fromJson; the request extra is written only when a request
     * exists.
     */
    public static Intent createIntent(Context context, Professional p, Request request) {

        Intent intent = new Intent(context, ProfesionalProfileActivity.class);
        intent.putExtra(EXTRA_INTENT, LoopbackClient.getInstance().getModels().getProfessionalRepository().toJson(p));

        if(request != null )
            intent.putExtra(EXTRA_REQUEST, LoopbackClient.getInstance().getModels().getRequestRepository().toJson(request));

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profesional_profile);
        initControls();
    }

    /**
     * Extras are decoded here rather than in onCreate, so parsing, any download and bindData
     * repeat on every resume, for example after returning from the ratings screen.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            // Without extras nothing is bound and the views keep their layout defaults.
            professional = null;
        } else {

            professional = LoopbackClient.getInstance().getModels().getProfessionalRepository().fromJson(extras.getString(EXTRA_INTENT));

            // Request is assigned only when its extra exists; otherwise the field keeps its
            // earlier value, which is null on first resume.
            if (extras.getString(EXTRA_REQUEST) != null)
                request = LoopbackClient.getInstance().getModels().getRequestRepository().fromJson(extras.getString(EXTRA_REQUEST));

            // A null category list marks a partial record; its id is used to fetch the complete
            // professional with its related categories, subcategories, cover and picture included.
            if (professional.getCategories() == null) {

                // Download Full Data
                BaseRepository.Filter filter = new BaseRepository.Filter();
                filter.getWhere().put("id", professional.getId());
                filter.getInclude().add("categories");
                filter.getInclude().add("subcategories");
                filter.getInclude().add("cover");
                filter.getInclude().add("picture");

                // Content stays hidden until the full record is bound, so partial values are never
                // shown.
                container.setVisibility(View.INVISIBLE);
                final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.loading_data);
                LoopbackClient.getInstance().getModels().getProfessionalRepository().findOne(filter.toMap(), new ObjectCallback<Professional>() {
                    @Override
                    public void onSuccess(Professional object) {
                        professional = object;
                        bindData();
                        dialog.dismiss();
                        container.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable t) {

                        // Finishing inside the dismiss listener closes the activity only after the
                        // loading dialog has gone.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.dismiss();
                    }
                });
            } else
                bindData();

        }

    }

    /**
     * Must run after setContentView. The map callback onMapReady may arrive before or after
     * bindData, and updateMap copes with either order.
     */
    private void initControls() {

        container = (LinearLayout)findViewById(R.id.professional_container);
        bgImageView = (ImageView) findViewById(R.id.card_professional_bg);
        nameTextView = (TextView) findViewById(R.id.card_professional_name);
        rubroTextView = (TextView) findViewById(R.id.card_professional_rubros);
        pictureImageView = (CircleImageView) findViewById(R.id.card_professional_picture);
        addressTextView = (TextView) findViewById(R.id.card_professional_address);
        distanceTextView = (TextView) findViewById(R.id.card_professional_distance);
        descTextView = (TextView) findViewById(R.id.card_professional_desc);
        corpTextView = (TextView) findViewById(R.id.card_professional_corp);
        timetableLayout = (LinearLayout) findViewById(R.id.card_professional_timetables);
        btnTimbrar = (FloatingActionButton) findViewById(R.id.cta_timbrar);
        ratingBar = (AppCompatRatingBar) findViewById(R.id.rating_professional);
        ctaRatings = (Button) findViewById(R.id.rating_cta);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


    }

    /**
     * Can run more than once for the same views, so each section sets both branches (text and
     * visibility, image or placeholder) to overwrite what an earlier pass left.
     */
    private void bindData() {

        nameTextView.setText(professional.getName());
        rubroTextView.setText(professional.generateRubroText());
        addressTextView.setText(professional.getAddress());
        distanceTextView.setText(professional.generateDistanceText());

        // With a picture, it is loaded center-cropped and tapping opens it full size; without one
        // a generic user icon is shown and any earlier click listener stays attached.
        if (professional.getPicture() != null) {
            GlideApp.with(this).load(professional.getPicture().getsUrl())
                    .centerCrop().dontAnimate().into(pictureImageView);

            pictureImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageService.showImage(v.getContext(), professional.getPicture());
                }
            });

        } else
            pictureImageView.setImageResource(R.drawable.ic_user);

        // The profile cover uses the large URL (getlUrl), while the listing card uses the small
        // one.
        if (professional.getCover() != null) {
            GlideApp.with(this).load(professional.getCover().getlUrl())
                    .fitCenter().dontAnimate().into(bgImageView);

            bgImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageService.showImage(v.getContext(), professional.getCover());
                }
            });

        } else
            bgImageView.setImageResource(android.R.color.transparent);

        // An empty or null description hides the text view entirely instead of leaving a blank
        // gap.
        if (TextUtils.isEmpty(professional.getDesc()))
            descTextView.setVisibility(View.GONE);
        else {
            descTextView.setText(professional.getDesc());
            descTextView.setVisibility(View.VISIBLE);
        }

        corpTextView.setText(professional.getBusiness());

        // bindData runs on every resume; drop rows added by a previous pass
        timetableLayout.removeAllViews();
        // Each generated item becomes one inflated row showing its days and time ranges.
        ArrayList<Timetable.TimetableItem> items = Timetable.TimetableItem.generateFromTimetables(professional.getTimetables());
        for (Timetable.TimetableItem item : items) {

            // Inflating with the parent but attachToRoot false gives the row correct layout
            // params; the explicit addView below attaches it.
            View layoutView = LayoutInflater.from(this).inflate(R.layout.item_timetable, timetableLayout, false);

            TextView dayTV = (TextView) layoutView.findViewById(R.id.timetable_title);
            TextView momentTV = (TextView) layoutView.findViewById(R.id.timetable_desc);

            dayTV.setText(item.getDays());
            momentTV.setText(item.getRanges());

            timetableLayout.addView(layoutView);

        }

        // bind event.
        final ProfesionalProfileActivity activity = this;
        btnTimbrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MaterialDialog dialog = TimbritDialog.with(activity).loading(R.string.requesting);
                // createRequest takes two callbacks: the ObjectCallback reports the created link
                // or a failure, and the VoidCallback's onSuccess is handled as the request already
                // existing.
                LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().createRequest(request, professional, new ObjectCallback<RequestProfessional>() {
                    @Override
                    public void onSuccess(RequestProfessional object) {
                            // The confirmation is opened only after the loading dialog is
                            // dismissed; its success callback then finishes this activity.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    TimbritDialog.with(activity).showRequestSended(request, new VoidCallback() {
                                        @Override
                                        public void onSuccess() {
                                            finish();
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                }
                            });
                            dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable t) {
                        dialog.dismiss();
                        // A failure only shows a connection error; the activity stays open so the
                        // user can retry.
                        TimbritDialog.with(activity).showError(R.string.error_conex);
                    }
                }, new VoidCallback() {
                    @Override
                    public void onSuccess() {

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                TimbritDialog.with(activity).showError(R.string.request_exists);
                            }
                        });
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            }
        });

        // The button is only offered when the profile was opened with a request to send.
        if(request == null)
            btnTimbrar.setVisibility(View.GONE);
        else
            btnTimbrar.setVisibility(View.VISIBLE);



        // A null or zero rating hides both the bar and the button that opens the ratings list.
        if (professional.getRating() != null && professional.getRating() > 0) {
            ratingBar.setRating(professional.getRating());
            // Indicator mode makes the bar read-only, so it only displays the score.
            ratingBar.setIsIndicator(true);
            ratingBar.setVisibility(View.VISIBLE);
            ctaRatings.setVisibility(View.VISIBLE);
            ctaRatings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = RatingsActivity.createIntent(ctaRatings.getContext(), professional);
                    ctaRatings.getContext().startActivity(intent);
                }
            });

        } else {
            ratingBar.setVisibility(View.GONE);
            ctaRatings.setVisibility(View.GONE);
        }

        // Redraws the marker in case the map became ready before the data was bound.
        updateMap();




    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        updateMap();
    }

    /**
     * Draws only once both the map and the professional's geopoint are available; otherwise a
     * later call from bindData or onMapReady completes it.
     */
    public void updateMap() {
        if(mMap != null && professional.getGeopoint() != null) {



            // The map is cleared before adding the marker, so repeated calls leave one marker, and
            // the camera animates to the point at zoom 14.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLng markerPosition = new LatLng(professional.getGeopoint().getLat(), professional.getGeopoint().getLng());
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(markerPosition).zoom(14).build();

                    mMap.clear();
                    mMap.addMarker(new MarkerOptions().position(markerPosition).title(professional.getAddress()));
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
    }
}
