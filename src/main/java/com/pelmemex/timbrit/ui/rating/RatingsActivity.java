/*
 * Shows a list of ratings, optionally under a header card for one professional, and reloads the
 * list from the rating repository on every resume and on swipe-to-refresh. initControls picks a
 * mode from the intent extras and the logged-in professional. The modes are: a professional passed
 * in the intent, the current professional's own ratings, one rating by id, or the current user's
 * ratings. The mode flags then set both the query filter in loadRatings and the flag that tells
 * the adapter whose name each row shows. The ratings list belongs to the activity and is shared
 * with the adapter, which sees each reload as an in-place update.
 */
package com.pelmemex.timbrit.ui.rating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Rating;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RatingsActivity extends TimbritActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds a Professional serialized to JSON by the professional repository, and is decoded in
     * initControls.
     */
    public static final String EXTRA_PROFESSIONAL = "EXTRA_PROFESSIONAL";
    /**
     * Holds a bare rating id string. When present, the query is narrowed to that single rating.
     */
    public static final String EXTRA_RATING = "EXTRA_RATING";
    RecyclerView recyclerView;
    RatingsViewAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    CardView profesionalCard;
    CircleImageView pictureImageView;
    TextView professionalNameTextView;
    AppCompatRatingBar ratingBar;
    TextView ratingLabel;

    /**
     * The adapter keeps this exact instance, so it must be changed in place and never reassigned.
     */
    List<Rating> ratings = new ArrayList<>();
    /**
     * True when ratings are filtered by a professional and the header card is shown.
     */
    Boolean isProfessional = false;
    /**
     * True only when the professional came from the intent rather than from the logged-in session.
     */
    Boolean isFromUser = false;

    String ratingId = null;

    Professional professional;

    /**
     * Without extras, the mode falls to the logged-in professional if there is one, and otherwise
     * to the current user.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, RatingsActivity.class);
    }

    public static Intent createIntent(Context context, Professional professional){
        Intent intent  = new Intent(context, RatingsActivity.class);
        intent.putExtra(EXTRA_PROFESSIONAL, LoopbackClient.getInstance().getModels().getProfessionalRepository().toJson(professional));
        return intent;
    }

    public static Intent createIntent(Context context, String ratingId){
        Intent intent  = new Intent(context, RatingsActivity.class);
        intent.putExtra(EXTRA_RATING, ratingId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);

        initControls();
    }

    private void initControls() {
        recyclerView = (RecyclerView) findViewById(R.id.requestList);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        profesionalCard = (CardView) findViewById(R.id.card_professional);
        pictureImageView = (CircleImageView) findViewById(R.id.card_professional_picture);
        professionalNameTextView = (TextView) findViewById(R.id.card_professional_name);
        ratingBar = (AppCompatRatingBar) findViewById(R.id.rating_professional);
        ratingLabel = (TextView) findViewById(R.id.rating_value);

        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llmanager);

        Bundle extras = getIntent().getExtras();
        // createIntent(Context) starts the activity without extras
        if (extras == null) {
            extras = new Bundle();
        }

        // A professional from the intent takes precedence over the logged-in professional.
        if (extras.getString(EXTRA_PROFESSIONAL) != null) {
            professional = LoopbackClient.getInstance().getModels().getProfessionalRepository().fromJson(extras.getString(EXTRA_PROFESSIONAL));
            isProfessional = true;
            isFromUser = true;

        } else if (Professional.getCurrent() != null){
            //mode professional
            professional = Professional.getCurrent();
            isProfessional = true;
        }

        // A rating id overrides the professional modes for the filter and the card. It leaves
        // professional and isFromUser as they were.
        if (extras.getString(EXTRA_RATING) != null) {
            ratingId = extras.getString(EXTRA_RATING);
            isProfessional = false;
        }

        // The header card appears only in the professional modes.
        if (!isProfessional){
            profesionalCard.setVisibility(View.GONE);
        } else {
            profesionalCard.setVisibility(View.VISIBLE);
            if (professional != null) {

                if (professional.getPicture() != null) {

                    GlideApp.with(this)
                            .load(professional.getPicture().getsUrl())
                            .fitCenter()
                            .centerCrop()
                            .dontAnimate()
                            .into(pictureImageView);

                } else {
                    pictureImageView.setImageResource(R.drawable.ic_user);
                }

                professionalNameTextView.setText(professional.getName());
                ratingBar.setRating(professional.getRating());
                // The same one-decimal, locale-aware format as the rows, so a rating of 4 shows as
                // "4.0".
                ratingLabel.setText(String.format(getResources().getConfiguration().locale, "%.1f", professional.getRating()));

            } else {
                pictureImageView.setImageResource(R.drawable.ic_user);
                professionalNameTextView.setText("");
            }
        }

        // With a professional from the intent, rows always show the rater. Otherwise the flag
        // follows isProfessional, so a professional sees who rated them and a user sees the
        // professionals they rated.
        if (isFromUser) {
            adapter = new RatingsViewAdapter(this, ratings, true);
        } else {
            adapter = new RatingsViewAdapter(this, ratings, isProfessional);
        }
        recyclerView.setAdapter(adapter);


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This runs on every resume, so returning from another screen refetches the list.
        loadRatings();
    }

    void loadRatings(){
        // The spinner stays on until one of the callbacks turns it off.
        swipeRefreshLayout.setRefreshing(true);

        BaseRepository.Filter filter = new BaseRepository.Filter();

        // Filter choice: a rating id gives where id = that id. User mode gives userId of the
        // current user, which must be logged in. Professional mode gives professionalId of the
        // chosen professional.
        if (!isProfessional) {
            if (ratingId != null){
                filter.getWhere().put("id", ratingId);
            } else {
                filter.getWhere().put("userId", User.getCurrent().getId().toString());
            }

        } else {
            filter.getWhere().put("professionalId", professional.getId().toString());
        }
        // Results come newest first by update time. Including user and professional loads the
        // related records that the rows read their names and pictures from.
        filter.getOrder().add("updatedAt DESC");
        filter.getInclude().add("user");
        filter.getInclude().add("professional");

        LoopbackClient.getInstance().getModels().getRatingRepository().find(filter, new ListCallback<Rating>(){
            @Override
            public void onSuccess(List<Rating> objects) {

                // Clearing and refilling keeps the same list instance the adapter holds. Notifying
                // afterwards makes the rows redraw.
                RatingsActivity.this.ratings.clear();
                RatingsActivity.this.ratings.addAll(objects);
                RatingsActivity.this.adapter.notifyDataSetChanged();
                RatingsActivity.this.swipeRefreshLayout.setRefreshing(false);

                RatingsActivity.this.evalError(ratings, R.string.no_ratings);
            }

            @Override
            public void onError(Throwable t) {
                // On failure the previous list is left as it was, and only the spinner is stopped.
                RatingsActivity.this.showErrorNetwork();
                RatingsActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public void onRefresh() {
        loadRatings();
    }


}
