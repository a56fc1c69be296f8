/*
 * Shows one of the user's requests, followed by the quotes that professionals have answered for
 * it. The request arrives as JSON in the intent, and opening the screen marks that request's
 * notifications read for the current user. On each resume the request is fetched again to learn
 * which budget is chosen. The answered RequestProfessionals are then loaded and placed after the
 * request in one list, which the adapter draws with two row kinds.
 */
package com.pelmemex.timbrit.ui.cotizaciones.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.collect.ImmutableMap;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import java.util.ArrayList;
import java.util.List;

public class CotizacionUserListActivity extends TimbritActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String EXTRA_REQUEST = "EXTRA_REQUEST";
    /**
     * The request is serialised to a JSON string with the request repository, so onCreate can
     * rebuild it with the same repository's fromJson.
     */
    public static Intent createIntent(Context context, Request request) {
        Intent intent = new Intent(context, CotizacionUserListActivity.class);
        intent.putExtra(EXTRA_REQUEST, LoopbackClient.getInstance().getModels().getRequestRepository().toJson(request));
        return intent;
    }

    RecyclerView recyclerView;
    CotizacionUserListViewAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    Request request;
    /**
     * Shared with the adapter. Index 0 holds the Request and the later indexes hold its
     * RequestProfessionals.
     */
    List<Model> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotizacion_user_list);


        recyclerView = (RecyclerView) findViewById(R.id.requestList);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // use a linear layout manager
        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llmanager);

        // specify an adapter
        adapter = new CotizacionUserListViewAdapter(this, items);
        recyclerView.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            request= null;
        } else if(extras.getString(EXTRA_REQUEST) != null){
            request = LoopbackClient.getInstance().getModels().getRequestRepository().fromJson(extras.getString(EXTRA_REQUEST));
            // Marking notifications read needs the logged-in user's id, so it is skipped when no
            // user is cached.
            if (User.getCurrent() != null) {
                LoopbackClient.getInstance().getModels().getNotificationRepository().read(User.getCurrent().getId().toString(), request.getId().toString());
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so coming back from another screen picks up a newly chosen budget.
        reload();

    }

    /**
     * Fetches the request with its budget relation first, because the adapter needs the chosen
     * budget id before the quotes are drawn. loadRequests runs only after this fetch succeeds.
     */
    public void reload() {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", request.getId());
        filter.getInclude().add("budget");
        LoopbackClient.getInstance().getModels().getRequestRepository().findOne(
                filter.toMap(),
                new ObjectCallback<Request>() {
                    @Override
                    public void onSuccess(Request request) {
                        // The callback parameter shadows the field, so the qualified name is
                        // needed to replace the stored request.
                        CotizacionUserListActivity.this.request = request;
                        adapter.setBudgetSelectedId(CotizacionUserListActivity.this.request.getBudgetId());
                        loadRequests();
                    }

                    @Override
                    public void onError(Throwable t) {
                        showErrorNetwork();
                    }
                }
        );
    }

    /**
     * Loads the quotes for this request, newest update first, with budget, professional and room
     * included. Quotes whose status is "none" are left out.
     */
    void loadRequests() {
        swipeRefreshLayout.setRefreshing(true);
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("requestId", request.getId());
        // The map becomes a "not equal" condition in the where clause, which excludes status
        // "none".
        filter.getWhere().put("status", ImmutableMap.of("ne", "none"));
        filter.getOrder().add("updatedAt DESC");
        filter.getInclude().add("budget");
        filter.getInclude().add("professional");
        filter.getInclude().add("room");
        LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().find(
                filter,
                new ListCallback<RequestProfessional>() {
                    @Override
                    public void onSuccess(List<RequestProfessional> objects) {
                        // Rebuilds the list with the request first. Each quote is then given the
                        // same request object.
                        items.clear();
                        items.add(request);
                        for (RequestProfessional rp : objects) {
                            rp.setRequest(request);
                        }
                        items.addAll(objects);
                        // Passes the full list, including the request row at index 0, together
                        // with the no-budgets string and 1.
                        evalError(items, R.string.no_budgets, 1);
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        showErrorNetwork();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        loadRequests();
    }
}
