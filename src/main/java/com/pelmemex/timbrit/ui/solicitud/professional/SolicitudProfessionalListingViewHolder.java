/*
 * Fills one professional-side request card and sets what happens when it is tapped. The
 * constructor looks up the views once; setRequest is called on every bind, so because holders are
 * recycled each branch either sets or clears its view. A tap on a request whose demands are zero
 * or below asks for confirmation and then shows the request actions; otherwise it marks the
 * entry's notifications read and opens the request screen.
 */
package com.pelmemex.timbrit.ui.solicitud.professional;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.strongloop.android.loopback.callbacks.VoidCallback;

public class SolicitudProfessionalListingViewHolder extends RecyclerView.ViewHolder {

    private ImageView pictureImageView;
    private TextView badgeTextView;
    private TextView categoryTextView, subcategoryTextView, descTextView,
            momentTexView, priceTextView, statusTextView, userTextView, budgetsTextView;

    public SolicitudProfessionalListingViewHolder(View itemView){
        super(itemView);
        pictureImageView = itemView.findViewById(R.id.request_image);

        categoryTextView = itemView.findViewById(R.id.request_category);
        subcategoryTextView = itemView.findViewById(R.id.request_subcategory);
        descTextView = itemView.findViewById(R.id.request_desc);
        momentTexView = itemView.findViewById(R.id.request_moment);
        badgeTextView = itemView.findViewById(R.id.request_badge);
        priceTextView = itemView.findViewById(R.id.request_price);
        statusTextView = itemView.findViewById(R.id.request_status);
        userTextView = itemView.findViewById(R.id.request_user_name);

    }

    public void setRequest(final RequestProfessional requestProfessional) {
        // The request is used without a null check, so each entry must arrive with its request
        // included.
        final Request request = requestProfessional.getRequest();
        if (requestProfessional.getUser() != null) {
            // Copies the user onto the request so the request object passed on to the actions
            // dialog carries it too.
            request.setUser(requestProfessional.getUser());
            userTextView.setText(requestProfessional.getUser().getName());
        } else {
            // Cleared so a recycled card does not keep the previous entry's user name.
            userTextView.setText(null);
        }
        // Only the first image is shown; an empty or absent list falls to the placeholder.
        if (request.getImages() != null && request.getImages().size() > 0) {
            ImageModel imageModel = request.getImages().get(0);
            GlideApp.with(itemView.getContext())
                    .load(imageModel.getsUrl())
                    .fitCenter()
                    .centerCrop()
                    .dontAnimate()
                    .into(pictureImageView);
        } else {
            // Clearing first cancels any load still pending for the previous entry, so it cannot
            // overwrite the placeholder later.
            GlideApp.with(itemView.getContext()).clear(pictureImageView);
            pictureImageView.setImageResource(R.drawable.ic_camera_white);
        }
        categoryTextView.setText(request.categoryText());
        subcategoryTextView.setText(request.subcategoryText());
        descTextView.setText(request.getDesc());
        momentTexView.setText(requestProfessional.momentUpdated());
        // A count of 3 shows the badge with "3"; zero hides it and takes no layout space.
        if (requestProfessional.getNotificationsProfessional() > 0) {
            badgeTextView.setText(String.valueOf(requestProfessional.getNotificationsProfessional()));
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
        if (requestProfessional.getBudget() != null) {
            priceTextView.setText(Helpers.moneyFormat(requestProfessional.getBudget().getAmount()));
        } else {
            // Blank rather than left alone, so a recycled card shows no stale price.
            priceTextView.setText("");
        }
        // Status precedence: the request's condition text, replaced by the generic budget text
        // once a budget id is set, replaced again by the budget's own status when the budget was
        // included. Example: budgetId set, budget not loaded gives request_condition_budget.
        statusTextView.setText(request.conditionText());
        if (requestProfessional.getBudgetId() != null) {
            statusTextView.setText(R.string.request_condition_budget);
            if (requestProfessional.getBudget() != null) {
                statusTextView.setText(requestProfessional.getBudget().statusText());
            }
        }
        // Set again on each bind so the listener captures this entry and not one from an earlier
        // bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (request.getDemands() <= 0) {
                    TimbritDialog.with(itemView.getContext()).confirm(R.string.request_uncompleted_title, R.string.request_uncompleted_content, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The listener is attached before dismiss so the actions dialog opens
                            // only after the confirm dialog has closed.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    TimbritDialog.with(itemView.getContext()).showRequestActions(request, new VoidCallback() {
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
                    }, null);
                } else {

                    // Skipped when no professional is cached; the call passes no callback and the
                    // request screen opens without waiting for it.
                    if (Professional.getCurrent() != null) {
                        LoopbackClient.
                                getInstance().getModels()
                                .getNotificationRepository()
                                .read(Professional.getCurrent().getId().toString(), requestProfessional.getId().toString());
                    }
                    // The whole entry is handed to the request screen, not just its id.
                    Intent intent = SolicitudActivity.createIntent(itemView.getContext(), requestProfessional);
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }

}
