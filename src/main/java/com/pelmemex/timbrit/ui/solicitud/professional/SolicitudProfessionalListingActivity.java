/*
 * Lists the current professional's request assignments, newest update first, reloading on every
 * resume and on each swipe-down. onCreate binds the swipe layout and a vertical RecyclerView whose
 * adapter is given the same `requests` list that loadRequests later clears and refills, so the
 * adapter only needs notifyDataSetChanged. loadRequests queries the RequestProfessional repository
 * by the cached professional's id and updates the spinner, the list and the empty or error state
 * from the callback.
 */
package com.pelmemex.timbrit.ui.solicitud.professional;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.List;

public class SolicitudProfessionalListingActivity extends TimbritActivity implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView  recyclerView;
    SolicitudProfessionalListingViewAdapter adapter;

    /**
     * Shared by reference with the adapter, so it must be changed in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    List<RequestProfessional> requests = new ArrayList<>();

    /**
     * Carries no extras; the screen takes its data from Professional.getCurrent().
     */
    public static Intent createIntent(Context context){
        return new Intent(context, SolicitudProfessionalListingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_user_listing);

        recyclerView = (RecyclerView)findViewById(R.id.requestList);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);

        this.swipeRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llmanager);

        // The adapter receives the activity's own list, not a copy, which is what lets
        // loadRequests refresh it in place.
        adapter = new SolicitudProfessionalListingViewAdapter(this, requests);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume already runs on the UI thread, so runOnUiThread calls loadRequests at once;
        // every return to this screen queries again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRequests();
            }
        });
    }

    /**
     * Does nothing, and leaves the spinner off, when no professional is cached; a swipe in that
     * state gets no reload.
     */
    void loadRequests(){
        if (Professional.getCurrent() != null){
            swipeRefreshLayout.setRefreshing(true);
            BaseRepository.Filter filter = new BaseRepository.Filter();
            // The id is sent as a string to match the where-clause map of the filter.
            filter.getWhere().put("professionalId", Professional.getCurrent().getId().toString());
            filter.getOrder().add("updatedAt DESC");
            // The related request, user, budget and room are embedded in each result so the view
            // holder can read them without further calls.
            filter.getInclude().add("request");
            filter.getInclude().add("user");
            filter.getInclude().add("budget");
            filter.getInclude().add("room");
            LoopbackClient
                    .getInstance().getModels()
                    .getRequestProfessionalRepository()
                    .find(filter, new ListCallback() {
                        @Override
                        public void onSuccess(List objects) {
                            // Clears and refills the shared list in place before notifying, so the
                            // adapter's count and items change together.
                            requests.clear();
                            requests.addAll(objects);
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                            // Runs after the list is updated, so it sees the new entries,
                            // including the case where none came back.
                            evalError(requests, R.string.no_requests);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // On failure the previously loaded entries stay on screen; only the
                            // spinner is stopped.
                            showErrorNetwork();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        // Uses the same path as resume, so a pull with no cached professional stops nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRequests();
            }
        });
    }
}
