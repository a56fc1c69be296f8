/*
 * Lists the current user's own requests, newest update first, reloading on every resume and on
 * each swipe-down. onCreate binds the swipe layout and a vertical RecyclerView whose adapter
 * shares the activity's `requests` list. onPostResume makes sure a user is available before
 * loading, and loadRequests queries the Request repository by that user's id, then refills the
 * shared list and updates the spinner and the empty or error state.
 */
package com.pelmemex.timbrit.ui.solicitud.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import java.util.ArrayList;
import java.util.List;

public class SolicitudUserListingActivity extends TimbritActivity implements SwipeRefreshLayout.OnRefreshListener{
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    SolicitudUserListingViewAdapter adapter;

    /**
     * Shared by reference with the adapter; loadRequests changes it in place so the adapter sees
     * each result.
     */
    List<Request> requests = new ArrayList<>();


    /**
     * Carries no extras; the data comes from User.getCurrent().
     */
    public static Intent createIntent(Context context){
        return new Intent(context, SolicitudUserListingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout as the professional listing, so the ids requestList and refresh resolve
        // in both.
        setContentView(R.layout.activity_solicitud_user_listing);

        recyclerView = (RecyclerView)findViewById(R.id.requestList);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);

        this.swipeRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llmanager);

        adapter = new SolicitudUserListingViewAdapter(this, requests);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Without a cached user, the user is fetched first and the list loads from that callback;
        // if the fetch fails the connection error shows and nothing loads.
        if (User.getCurrent() == null){
            User.findCurrent(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    loadRequests();
                }

                @Override
                public void onError(Throwable t) {
                    showErrorNetwork();
                }
            });
        }else {
            // Already on the UI thread here, so loadRequests runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRequests();
                }
            });
        }

    }

    /**
     * Returns without touching the spinner when no user is cached.
     */
    void loadRequests(){
        if (User.getCurrent() != null){
            swipeRefreshLayout.setRefreshing(true);
            BaseRepository.Filter filter = new BaseRepository.Filter();
            // Only requests owned by this user, matched by id as a string.
            filter.getWhere().put("userId", User.getCurrent().getId().toString());
            filter.getOrder().add("updatedAt DESC");
            // Images, categories, subcategories and budget are embedded so each card can be filled
            // without further calls.
            filter.getInclude().add("images");
            filter.getInclude().add("categories");
            filter.getInclude().add("subcategories");
            filter.getInclude().add("budget");

            LoopbackClient
                    .getInstance().getModels()
                    .getRequestRepository()
                    .find(filter, new ListCallback() {
                        @Override
                        public void onSuccess(List objects) {
                            // The spinner stops before the list is replaced; both happen in this
                            // one callback.
                            swipeRefreshLayout.setRefreshing(false);
                            requests.clear();
                            requests.addAll(objects);
                            adapter.notifyDataSetChanged();
                            // Runs after the list is refilled, so an empty result is seen with
                            // no_requests.
                            evalError(requests, R.string.no_requests);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // On failure the earlier entries stay listed and only the spinner
                            // stops.
                            showErrorNetwork();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        // Same path as resume but without fetching the user, so a pull before any user is cached
        // does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRequests();
            }
        });
    }
}
