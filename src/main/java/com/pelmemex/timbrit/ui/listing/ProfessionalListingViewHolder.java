/*
 * Binds one professional card in the listing and handles its clicks. The adapter calls
 * setProfessional, which fills the views, and setRequest, which stores the request. A tap on the
 * card opens the full profile with both models; a tap on the floating button sends the request to
 * this professional, showing a loading dialog followed by a confirmation, a connection error or a
 * notice that the request already exists.
 */
package com.pelmemex.timbrit.ui.listing;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfessionalListingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Reassigned each time the holder is recycled; click handlers read these fields when clicked,
     * so they act on the card's current item.
     */
    Professional professional;
    Request request;
    ImageView bgImageView;
    TextView nameTextView;
    TextView rubroTextView;
    CircleImageView pictureImageView;
    TextView addressTextView;
    TextView distanceTextView;
    FloatingActionButton timbrarFab;
    AppCompatRatingBar ratingBar;

    public ProfessionalListingViewHolder(View itemView) {
        super(itemView);

        bgImageView = (ImageView) itemView.findViewById(R.id.card_professional_bg);
        nameTextView = (TextView) itemView.findViewById(R.id.card_professional_name);
        rubroTextView = (TextView) itemView.findViewById(R.id.card_professional_rubros);
        pictureImageView = (CircleImageView) itemView.findViewById(R.id.card_professional_picture);
        addressTextView = (TextView) itemView.findViewById(R.id.card_professional_address);
        distanceTextView = (TextView) itemView.findViewById(R.id.card_professional_distance);
        timbrarFab = (FloatingActionButton) itemView.findViewById(R.id.card_timbrar_cta);
        ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.rating_professional);
    }



    /**
     * Storing the professional triggers a full rebind of the card's views.
     */
    public void setProfessional(Professional p){
        this.professional = p;
        updateViews();
    }

    public void setRequest(Request request){
        this.request = request;
    }

    /**
     * Every branch sets both the positive and fallback state, because a recycled holder still
     * shows the previous professional's images and rating.
     */
    public void updateViews(){

        nameTextView.setText(professional.getName());
        rubroTextView.setText(professional.generateRubroText());
        addressTextView.setText(professional.getAddress());
        distanceTextView.setText(professional.generateDistanceText());

        if(professional.getPicture() != null) {
            GlideApp.with(itemView.getContext()).load(professional.getPicture().getsUrl())
                    .fitCenter().dontAnimate().into(pictureImageView);
        }else
            pictureImageView.setImageResource(R.drawable.ic_user);

        if(professional.getCover() != null) {
            // The card loads the cover's small URL (getsUrl), unlike the profile screen which
            // loads the large one.
            GlideApp.with(itemView.getContext()).load(professional.getCover().getsUrl())
                    .fitCenter().dontAnimate().into(bgImageView);
        }else
            bgImageView.setImageResource(android.R.color.transparent);


        // One listener serves the whole card and the button; onClick tells them apart by view id.
        itemView.setOnClickListener(this);
        timbrarFab.setOnClickListener(this);

        // A null or zero rating hides the bar; otherwise it shows the score read-only.
        if(professional.getRating() != null &&  professional.getRating() > 0){
            ratingBar.setRating(professional.getRating());
            ratingBar.setIsIndicator(true);
            ratingBar.setVisibility(View.VISIBLE);
        }else{
            ratingBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {

        // Clicks on the button go to the request flow; every other click, i.e. the card itself,
        // opens the profile.
        if(v.getId() == timbrarFab.getId()){
            final MaterialDialog dialog = TimbritDialog.with(itemView.getContext()).loading(R.string.requesting);
            // Same two-callback protocol as the profile screen: the ObjectCallback reports
            // creation or failure, and the VoidCallback's onSuccess means the request already
            // existed.
            LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().createRequest(request, professional, new ObjectCallback<RequestProfessional>() {
                @Override
                public void onSuccess(RequestProfessional object) {

                    // The confirmation waits for the loading dialog to close; its callbacks are
                    // empty, so the list stays open afterwards.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            TimbritDialog.with(itemView.getContext()).showRequestSended(request, new VoidCallback() {
                                @Override
                                public void onSuccess() {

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
                    // The loading dialog is dismissed before the connection error is shown, so the
                    // two dialogs never stack.
                    dialog.dismiss();
                    TimbritDialog.with(itemView.getContext()).showError(R.string.error_conex);
                }
            }, new VoidCallback() {
                @Override
                public void onSuccess() {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            TimbritDialog.with(itemView.getContext()).showError(R.string.request_exists);
                        }
                    });
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }else {
            // The request is forwarded so the profile screen shows its own request button when one
            // exists.
            Intent intent = ProfesionalProfileActivity.createIntent(itemView.getContext(), professional, request);
            itemView.getContext().startActivity(intent);
        }




    }
}
