/*
 * Draws the request-plus-quotes list in two row kinds, chosen by each item's runtime type. A
 * Request gets the request card and any other model gets a budget card. When a budget id is set,
 * only the quote whose budget matches stays fully opaque and the others are dimmed.
 */
package com.pelmemex.timbrit.ui.cotizaciones.user;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.ui.solicitud.user.SolicitudUserListingViewHolder;
import com.strongloop.android.loopback.Model;

import java.util.List;

public class CotizacionUserListViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static int VIEW_REQUEST = 1;
    public static int VIEW_REQUEST_PROFESSIONAL = 2;

    private Context context;
    private List<Model> items;
    /**
     * Null means no budget has been chosen yet, and every quote is drawn at full opacity.
     */
    private Object budgetSelectedId;

    public Object getBudgetSelectedId() {
        return budgetSelectedId;
    }

    public void setBudgetSelectedId(Object budgetSelectedId) {
        this.budgetSelectedId = budgetSelectedId;
    }

    /**
     * Keeps the caller's list rather than a copy, so changes the activity makes show after
     * notifyDataSetChanged.
     */
    public CotizacionUserListViewAdapter(Context context, List<Model> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_REQUEST) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_user_request_item, parent, false);
            // Request rows reuse the holder from the user request listing, with removeCard applied
            // to the card.
            holder = new SolicitudUserListingViewHolder(layoutView);
            ((SolicitudUserListingViewHolder)holder).removeCard();
        } else {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_user_budget_item, parent, false);
            holder = new CotizacionUserListViewHolder(layoutView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == VIEW_REQUEST) {
            Request request = (Request) items.get(position);
            SolicitudUserListingViewHolder vh = (SolicitudUserListingViewHolder) holder;
            vh.setRequest(request);
            vh.setOpened(true);
            // The title part appears only when the request's budget count is above zero.
            vh.showTitle(request.getBudgets() > 0);
        } else {
            RequestProfessional requestProfessional = (RequestProfessional) items.get(position);
            CotizacionUserListViewHolder vh = (CotizacionUserListViewHolder) holder;
            vh.setRequestProfessional(requestProfessional);

            // With id 7 chosen, for example, the quote with budget 7 draws at alpha 1 and the
            // others at 0.5. Alpha is set on every bind because holders are recycled and would
            // otherwise keep an earlier value.
            if (budgetSelectedId != null) {
                if (budgetSelectedId.equals(requestProfessional.getBudgetId()))
                    vh.itemView.setAlpha(1f);
                else
                    vh.itemView.setAlpha(0.5f);
            } else {
                vh.itemView.setAlpha(1f);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Model model = items.get(position);
        // Any model that is not a Request is treated as a RequestProfessional, which matches the
        // cast in onBindViewHolder.
        return (model instanceof Request)?VIEW_REQUEST:VIEW_REQUEST_PROFESSIONAL;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
