/*
 * Lists professionals matching an optional Request passed as JSON in the Intent. onCreate sets up
 * a vertical RecyclerView, decodes the request, hands it to the adapter and starts the search;
 * results replace the contents of the list the adapter shares, then the adapter is notified.
 */
package com.pelmemex.timbrit.ui.listing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.List;

public class ProfessionalListingActivity extends TimbritActivity {

    public static final String REQUEST_PARAM = "REQUEST_PARAM";

    private RecyclerView recyclerView;
    private ProfessionalListingViewAdapter adapter;
    /**
     * The same list instance the adapter holds; it is only changed in place and never reassigned,
     * so the adapter keeps seeing current data.
     */
    private ArrayList<Professional> professionals = new ArrayList<>();
    private Request currentRequest;

    public static Intent createIntent(Context context, Request request){
        Intent intent = new Intent(context, ProfessionalListingActivity.class);

        if(request != null)
            intent.putExtra(REQUEST_PARAM, LoopbackClient.getInstance().getModels().getRequestRepository().toJson(request));

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professional_listing_actitivity);

        recyclerView = (RecyclerView) findViewById(R.id.listing_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llmanager = new LinearLayoutManager(this);
        llmanager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llmanager);

        Bundle extras = getIntent().getExtras();
        // A missing bundle or missing key leaves currentRequest null, and the search is then run
        // with a null request.
        if (extras == null)
            currentRequest = null;
        else{
            if(extras.containsKey(REQUEST_PARAM)){
                currentRequest =  LoopbackClient.getInstance().getModels().getRequestRepository().fromJson(extras.getString(REQUEST_PARAM));
            }
        }

        adapter = new ProfessionalListingViewAdapter(this, professionals, this, currentRequest);
        recyclerView.setAdapter(adapter);

        loadProfessionals();

    }

    public void loadProfessionals(){

        // Search uses the current request and passes null for the second argument.
        LoopbackClient.getInstance().getModels().getProfessionalRepository().search(currentRequest, null, new ListCallback<Professional>() {
            @Override
            public void onSuccess(List<Professional> objects) {
                // Clearing then adding keeps the adapter's reference valid; evalError receives the
                // updated list with the no-match message.
                professionals.clear();
                professionals.addAll(objects);
                adapter.notifyDataSetChanged();
                evalError(professionals, R.string.no_professional_matching);
            }

            @Override
            public void onError(Throwable t) {
                // On failure the list keeps whatever it showed before.
                showErrorNetwork();
            }
        });
    }


}
