/*
 * Binds one row of a list of professionals answering a user's request, and routes taps on that row
 * to other screens. setRequestProfessional stores the item and posts updateRequestProfesional to
 * the row view. That method fills the picture, name, budget amount and status, chat preview,
 * unread badge and rating, and decides which action buttons show and which listen. The holder is
 * the click listener for every tappable part, and onClick tells the parts apart by view identity
 * while reading the stored requestProfessional field. When a budget action in the dialog succeeds,
 * the hosting list activity is asked to reload.
 */
package com.pelmemex.timbrit.ui.cotizaciones.user;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.listing.ProfesionalProfileActivity;
import com.strongloop.android.loopback.callbacks.VoidCallback;

public class CotizacionUserListViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView userPicture;
    TextView nameTextView;
    TextView dateTextView;
    TextView amountTextView;
    TextView momentTextView;
    Button ctaChoice;
    Button ctaChat;
    TextView lastChatTextView;
    TextView badgeChatTextView;

    LinearLayout ctaChatSecundary;
    LinearLayout ctaCotizacion;
    LinearLayout ctaProfessional;
    RatingBar ratingBar;

    /**
     * onClick reads this field, which holds the latest item handed in even before the posted
     * refresh of the views has run.
     */
    RequestProfessional requestProfessional;

    TextView statusTextView;

    public RequestProfessional getRequestProfessional() {
        return requestProfessional;
    }

    public void setRequestProfessional(RequestProfessional requestProfessional) {
        this.requestProfessional = requestProfessional;
        // The views are filled in a later UI-thread pass, not during this call. The Runnable uses
        // the argument it captured, so two quick rebinds run in order and the later item wins on
        // screen.
        itemView.post(new Runnable()  {
            @Override
            public void run() {
                updateRequestProfesional(requestProfessional);
            }
        });
    }

    public void updateRequestProfesional(RequestProfessional requestProfessional) {
        // With no professional nothing in the row is touched, so a recycled row keeps the previous
        // item's contents and listeners.
        if (requestProfessional.getProfessional() != null) {
            if (requestProfessional.getProfessional().getPicture() != null) {
                GlideApp.with(this.itemView.getContext())
                        .load(requestProfessional.getProfessional().getPicture().getsUrl())
                        .centerCrop()
                        .into(this.userPicture);
            } else {
                this.userPicture.setImageResource(R.drawable.ic_user);
            }
            this.nameTextView.setText(requestProfessional.getProfessional().getName());
            // A budget makes the row show its amount, update time and status. Without one the row
            // shows the request's update time and the on-chat status with no amount.
            if (requestProfessional.getBudget() != null) {
                this.dateTextView.setPaintFlags(this.dateTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                this.momentTextView.setText(Helpers.moment(requestProfessional.getBudget().getUpdatedAt()));
                this.amountTextView.setText(Helpers.moneyFormat(requestProfessional.getBudget().getAmount()));
                this.amountTextView.setVisibility(View.VISIBLE);
                this.statusTextView.setText(requestProfessional.getBudget().statusText());
                // Any status other than accepted or rejected keeps the choice button; a decided
                // budget hides it.
                if (requestProfessional.getBudget().enumStatus() != Budget.Status.accepted
                        && requestProfessional.getBudget().enumStatus() != Budget.Status.rejected) {
                    this.ctaChoice.setVisibility(View.VISIBLE);
                } else {
                    this.ctaChoice.setVisibility(View.GONE);
                }
            } else {
                this.momentTextView.setText(Helpers.moment(requestProfessional.getUpdatedAt()));
                this.amountTextView.setText("");
                this.dateTextView.setText("");
                this.amountTextView.setVisibility(View.GONE);
                this.statusTextView.setText(R.string.on_chat);
                this.ctaChoice.setVisibility(View.GONE);
            }

            // Start from the empty-chat text and no badge so that a row with no room does not show
            // a message or count from an earlier binding.
            this.lastChatTextView.setText(R.string.chat_empty);
            this.badgeChatTextView.setVisibility(View.GONE);
            if (requestProfessional.getRoom() != null) {
                // An unread count of 3 shows a badge reading 3; a count of zero or less hides it.
                if (requestProfessional.getRoom().getUnreaded() > 0) {
                    this.badgeChatTextView.setText(String.valueOf(requestProfessional.getRoom().getUnreaded()));
                    this.badgeChatTextView.setVisibility(View.VISIBLE);
                } else {
                    this.badgeChatTextView.setVisibility(View.GONE);
                }

                if (requestProfessional.getRoom().getMessage() != null) {
                    this.lastChatTextView.setText(requestProfessional.getRoom().getMessage().getText());
                } else {
                    this.lastChatTextView.setText(R.string.chat_empty);
                }
            }
            // The bar shows only for a rating that is present and above zero, so a rating of 0
            // hides it instead of showing empty stars.
            if(requestProfessional.getProfessional().getRating() != null) {
                if(requestProfessional.getProfessional().getRating() > 0) {
                    this.ratingBar.setVisibility(View.VISIBLE);
                    this.ratingBar.setRating(requestProfessional.getProfessional().getRating());
                }else{
                    this.ratingBar.setVisibility(View.GONE);
                }
            }else{
                this.ratingBar.setVisibility(View.GONE);
            }


            this.ctaChat.setVisibility(View.VISIBLE);

            // Listeners are attached again on every bind, so a row reused from a rejected item
            // gets them back; the rejected case below then takes some away.
            this.ctaChatSecundary.setOnClickListener(this);
            this.ctaChat.setOnClickListener(this);
            this.ctaChoice.setOnClickListener(this);
            this.itemView.setOnClickListener(this);

            this.ctaCotizacion.setOnClickListener(this);
            this.ctaProfessional.setOnClickListener(this);
            // A rejected budget hides the chat button and leaves both chat targets and the choice
            // button without listeners, while the budget and profile areas still respond.
            if (requestProfessional.getBudget() != null
                    && requestProfessional.getBudget().enumStatus() == Budget.Status.rejected
            ) {
                this.ctaChat.setVisibility(View.GONE);
                this.ctaChatSecundary.setOnClickListener(null);
                this.ctaChat.setOnClickListener(null);
                this.ctaChoice.setOnClickListener(null);
            }
        }
    }

    /**
     * Each child view is looked up once here; an id missing from the inflated layout leaves its
     * field null and makes the first bind fail.
     */
    public CotizacionUserListViewHolder(View view) {
        super(view);
        this.userPicture = (ImageView) view.findViewById(R.id.user_profile_picture);
        this.nameTextView = (TextView) view.findViewById(R.id.budget_user_name);
        this.ratingBar = (RatingBar)view.findViewById(R.id.rating_professional);
        this.dateTextView = (TextView) view.findViewById(R.id.budget_date);
        this.amountTextView = (TextView) view.findViewById(R.id.budget_price);
        this.momentTextView = (TextView) view.findViewById(R.id.budget_moment);

        this.ctaChoice = (Button) view.findViewById(R.id.cta_choice);
        this.ctaChat = (Button) view.findViewById(R.id.cta_chat);

        this.lastChatTextView = (TextView) view.findViewById(R.id.last_chat_text);
        this.badgeChatTextView = (TextView) view.findViewById(R.id.chat_badge);
        this.statusTextView = (TextView) view.findViewById(R.id.request_status);
        this.ctaChatSecundary = (LinearLayout) view.findViewById(R.id.cta_chat_secundary);

        this.ctaCotizacion = (LinearLayout) view.findViewById(R.id.cta_cotizacion);
        this.ctaProfessional = (LinearLayout) view.findViewById(R.id.cta_professional);
    }

    @Override
    public void onClick(View v) {
        // The row itself is registered as a target too, but it matches no branch, so a tap on the
        // bare row does nothing.
        if (v == this.ctaCotizacion) {
            Context context = this.itemView.getContext();
            // The quote screen opens only when the item has a budget.
            if (this.requestProfessional.getBudget() != null) {
                Intent intent = CotizacionActivity.createIntent(context, this.requestProfessional.getBudget());
                context.startActivity(intent);
            }
        } else if (v == this.ctaProfessional) {
            Context context = this.itemView.getContext();
            if (this.requestProfessional.getProfessional() != null) {
                Intent intent = ProfesionalProfileActivity.createIntent(context, this.requestProfessional.getProfessional());
                context.startActivity(intent);
            }
        } else if (v == this.ctaChat || v == this.ctaChatSecundary) {
            // Both chat targets open the chat with the whole request item, not only its room.
            Intent intent = ChatActivity.createIntent(this.itemView.getContext(), this.requestProfessional);
            this.itemView.getContext().startActivity(intent);
        } else if (v == ctaChoice) {

            // The dialog gets the budget and two callbacks; a success reported on either one
            // triggers the same reload, and errors on both are dropped.
            TimbritDialog.with(this.itemView.getContext())
                    .showBudgetActions(this.requestProfessional.getBudget(), new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            // The list reloads only when the view's context is the list activity.
                            // Any other context skips the reload.
                            if(itemView.getContext() instanceof ContextWrapper) {
                                ContextWrapper baseContext = (ContextWrapper) itemView.getContext();
                                if(baseContext instanceof CotizacionUserListActivity) {
                                    CotizacionUserListActivity ctx = (CotizacionUserListActivity) baseContext;
                                    ctx.reload();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    }, new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            if(itemView.getContext() instanceof ContextWrapper) {
                                ContextWrapper baseContext = (ContextWrapper) itemView.getContext();
                                if(baseContext instanceof CotizacionUserListActivity) {
                                    CotizacionUserListActivity ctx = (CotizacionUserListActivity) baseContext;
                                    ctx.reload();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    });
        }
    }
}
