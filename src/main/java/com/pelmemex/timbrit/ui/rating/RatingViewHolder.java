/*
 * Fills one row of the ratings list from a Rating: a picture, a name, the average shown with one
 * decimal, the quoted comments (hidden when empty) and three star bars for quality, attention and
 * price. The professional flag chooses whose picture and name appear. When it is true, the row
 * shows the rating's user. Otherwise it shows the rated professional. setProfessional must
 * therefore run before setRating, which reads the flag when it builds the row.
 */
package com.pelmemex.timbrit.ui.rating;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Rating;
import com.pelmemex.timbrit.services.GlideApp;

public class RatingViewHolder extends RecyclerView.ViewHolder {
    private ImageView pictureImageView;
    private TextView nameTextView;
    private TextView ratingTextView;
    private TextView commentsTextView;
    private AppCompatRatingBar qualityRating;
    private AppCompatRatingBar priceRating;
    private AppCompatRatingBar attentionRating;
    private Rating rating;

    /**
     * Defaults to false, and a recycled holder keeps its last value, so the adapter sets it again
     * on every bind.
     */
    private Boolean isProfessional = false;

    public Boolean getProfessional() {
        return isProfessional;
    }

    public void setProfessional(Boolean professional) {
        isProfessional = professional;
    }

    public RatingViewHolder(View itemView) {
        super(itemView);

        // Views are looked up once per holder, and every id must exist in the inflated row layout.
        pictureImageView = (ImageView) itemView.findViewById(R.id.user_picture);
        nameTextView = (TextView) itemView.findViewById(R.id.user_name);
        ratingTextView = (TextView) itemView.findViewById(R.id.rating_value);
        commentsTextView = (TextView) itemView.findViewById(R.id.comments);
        qualityRating = (AppCompatRatingBar) itemView.findViewById(R.id.rating_quality);
        priceRating = (AppCompatRatingBar) itemView.findViewById(R.id.rating_price);
        attentionRating = (AppCompatRatingBar) itemView.findViewById(R.id.rating_attention);

    }

    public Rating getRating() {
        return rating;
    }

    /**
     * The rating must not be null, because its getters are called with no check.
     */
    public void setRating(Rating rating) {
        this.rating = rating;

        if (isProfessional){

            if (rating.getUser() != null){

                if (rating.getUser().getPicture() != null) {

                    // Glide loads the picture URL in the background and writes it into the image
                    // view when it is ready.
                    GlideApp.with(itemView.getContext())
                            .load(rating.getUser().getPicture().getsUrl())
                            .fitCenter()
                            .centerCrop()
                            .dontAnimate()
                            .into(pictureImageView);

                } else {
                    // Setting the placeholder explicitly replaces any picture left from the row
                    // this recycled holder showed before.
                    pictureImageView.setImageResource(R.drawable.ic_user);
                }

                nameTextView.setText(rating.getUser().getName());
            } else {
                // Clearing the name here likewise stops a recycled holder from showing the
                // previous row's name.
                pictureImageView.setImageResource(R.drawable.ic_user);
                nameTextView.setText("");
            }

        } else {

            if (rating.getProfessional() != null){

                if (rating.getProfessional().getPicture() != null) {

                    GlideApp.with(itemView.getContext())
                            .load(rating.getProfessional().getPicture().getsUrl())
                            .fitCenter()
                            .centerCrop()
                            .dontAnimate()
                            .into(pictureImageView);

                } else {
                    pictureImageView.setImageResource(R.drawable.ic_user);
                }

                nameTextView.setText(rating.getProfessional().getName());
            } else {
                pictureImageView.setImageResource(R.drawable.ic_user);
                nameTextView.setText("");
            }

        }

        // The average is formatted with the device locale, so 3.75 becomes "3.8", or "3,8" in a
        // locale that uses a decimal comma.
        ratingTextView.setText(String.format(itemView.getContext().getResources().getConfiguration().locale, "%.1f", rating.getAvg()));
        // isEmpty is true for both null and "", and either hides the view.
        if (TextUtils.isEmpty(rating.getComments())){
            commentsTextView.setVisibility(View.GONE);
        } else {
            // The text is wrapped in double quotes, so Great job shows as "Great job". The view is
            // made visible again because a recycled holder may have hidden it.
            commentsTextView.setText("\""+rating.getComments()+"\"");
            commentsTextView.setVisibility(View.VISIBLE);
        }
        // The bars receive the raw per-aspect scores, while the text above shows the average.
        qualityRating.setRating(rating.getQuality());
        attentionRating.setRating(rating.getAttention());
        priceRating.setRating(rating.getPrice());
    }
}
