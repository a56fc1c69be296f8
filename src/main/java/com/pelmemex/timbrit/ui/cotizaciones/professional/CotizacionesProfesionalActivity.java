/*
 * Shows a professional's quotes in three swipeable tabs, one per quote status, each tab header
 * carrying a badge count. The activity reads an optional status extra and makes sure the current
 * professional is loaded. It then fills the tab headers with counts from that professional's stats
 * and preselects the tab that matches the status. Each page is a fragment whose section number
 * maps to a status string. On every resume or pull-to-refresh the page queries budgets for that
 * professional and status, and reshapes each budget into a RequestProfessional for the shared
 * listing adapter.
 */
package com.pelmemex.timbrit.ui.cotizaciones.professional;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingViewAdapter;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The status held here only decides which tab starts selected; each page fragment works out its
 * own status from its section number.
 */
public class CotizacionesProfesionalActivity extends TimbritActivity {
    /**
     * Intent extra key for the status string; prepareTabs reacts only to "accepted" and
     * "rejected".
     */
    public static final String EXTRA_STATUS = "EXTRA_STATUS";

    /**
     * Defaults the status to "none", which matches no case in prepareTabs, so the first tab stays
     * selected.
     */
    public static Intent createIntent(Context context) {
        return createIntent(context, "none");
    }
    public static Intent createIntent(Context context, String status) {
        Intent intent = new Intent(context, CotizacionesProfesionalActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        return intent;
    }
    private SectionsPagerAdapter mSectionsPagerAdapter;


    /**
     * Stays null when the intent has no extras or no status string, which also leaves the first
     * tab selected.
     */
    private String status;

    private ViewPager mViewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotizaciones_profesional);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        // The two listeners keep the tab strip and the pager in step both ways: swiping moves the
        // tab indicator, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Assigns only when the extra is present.
            if (extras.getString(EXTRA_STATUS) != null) {
                this.status = extras.getString(EXTRA_STATUS);
            }
        }


        // prepareTabs reads Professional.getCurrent() and its stats, so it runs only once the
        // current professional is cached, either already or after the lookup succeeds.
        if (Professional.getCurrent() != null)
            prepareTabs();
        else
            Professional.findCurrentProfessional(new ObjectCallback<Professional>() {
                @Override
                public void onSuccess(Professional object) {
                    prepareTabs();
                }

                @Override
                public void onError(Throwable t) {

                }
            });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Builds each tab's custom header with a title and a badge. It can be called from the lookup
     * callback, so the view work is posted to the UI thread.
     */
    public void prepareTabs() {
        Professional professional = Professional.getCurrent();
        // Index order must match the pager order: sent counts for page 0 ("none"), accepted for
        // page 1 and rejected for page 2.
        final Integer tabBadgets[] = new Integer[] {
                professional.getStats().getBudgetNotificationsSended(),
                professional.getStats().getBudgetNotificationsAccepted(),
                professional.getStats().getBudgetNotificationsRejected()
        };

        // The counts are read before posting, so the runnable only touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        // The custom view is inflated only once per tab, so a later call reuses
                        // the existing header and only refreshes its text and badge.
                        if (tab.getCustomView() == null)
                            tab.setCustomView(R.layout.tabs_layout);
                        TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
                        TextView badge = (TextView) tab.getCustomView().findViewById(R.id.tab_badge);

                        // Copies the tab's own text into the custom title view.
                        title.setText(tab.getText());
                        // A count of zero hides the badge with GONE, so it takes no space. For
                        // example, counts 3, 0, 1 show badges "3" and "1" on the first and last
                        // tabs.
                        if (tabBadgets[i] > 0) {
                            badge.setText(String.valueOf(tabBadgets[i]));
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.GONE);
                        }
                        // "accepted" selects index 1 and "rejected" selects index 2; any other
                        // value, including "none" and null, selects nothing.
                        if (("accepted").equals(status) && i == 1) {
                            tab.select();
                        } else if (("rejected").equals(status) && i == 2) {
                            tab.select();
                        }
                    }
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps pager positions 0 to 2 to fragments with section numbers 1 to 3.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Fixed at three to match the three statuses handled by the fragment and the three
            // badge counts.
            return 3;
        }
    }

    /**
     * One pager page listing the current professional's budgets for a single status. The section
     * number is stored in the arguments, so the page is rebuilt with the same status.
     */
    public static class PlaceholderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
        private static final String ARG_SECTION_NUMBER = "section_number";

        RecyclerView recyclerView;
        RelativeLayout noResults;
        TextView noResultsText;
        CharSequence noResultsMessage;
        SwipeRefreshLayout swipeRefreshLayout;
        SolicitudProfessionalListingViewAdapter adapter;
        /**
         * This is the same list object handed to the adapter. It is cleared and refilled in place,
         * and the adapter sees the new data after notifyDataSetChanged.
         */
        List<RequestProfessional> requests = new ArrayList<>();
        /**
         * Derived in onCreateView from the section number (1 gives "none", 2 "accepted", 3
         * "rejected") and used as the status filter in loadRequests.
         */
        String status;
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_cotizaciones_profesional, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.requestList);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            noResults = rootView.findViewById(R.id.no_results);
            noResultsText = rootView.findViewById(R.id.no_results_title);
            // use a linear layout manager
            LinearLayoutManager llmanager = new LinearLayoutManager(getContext());
            llmanager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llmanager);

            // specify an adapter
            adapter = new SolicitudProfessionalListingViewAdapter(getContext(), requests);
            recyclerView.setAdapter(adapter);

            // For example, section 2 sets status "accepted" and an empty-list message made of the
            // no-budgets text plus the lowercased accepted tab label.
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (section) {
                case 1:
                    status = "none";
                    noResultsText.setText(getString(R.string.no_bugets_user) + " " + getString(R.string.tab_text_pending).toLowerCase());
                    break;
                case 2:
                    noResultsText.setText(getString(R.string.no_bugets_user) + " " + getString(R.string.tab_text_accepted).toLowerCase());
                    status = "accepted";
                    break;
                case 3:
                    noResultsText.setText(getString(R.string.no_bugets_user) + " " + getString(R.string.tab_text_rejected).toLowerCase());
                    status = "rejected";
                    break;
            }
            // Saved so that a later successful empty load can restore this message after an error
            // has replaced the text.
            noResultsMessage = noResultsText.getText();
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloads on every resume. When no professional is cached it first looks one up,
            // because the query needs the professional's id.
            if (Professional.getCurrent() == null) {
                Professional.findCurrentProfessional(new ObjectCallback<Professional>() {
                    @Override
                    public void onSuccess(Professional object) {
                        loadRequests();
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } else {
                loadRequests();
            }
        }

        /**
         * Queries budgets for this professional and page status, newest update first, with the
         * request, user and request-professional relations included. The refresh spinner shows
         * until either callback stops it.
         */
        void loadRequests() {
            swipeRefreshLayout.setRefreshing(true);
            BaseRepository.Filter filter = new BaseRepository.Filter();
            // The professional id is sent as a string.
            filter.getWhere().put("professionalId", Professional.getCurrent().getId().toString());
            filter.getWhere().put("status", status);
            filter.getOrder().add("updatedAt DESC");
            filter.getInclude().add("request");
            filter.getInclude().add("user");
            filter.getInclude().add("requestprofessional");
            LoopbackClient.getInstance().getModels().getBugdetRepository().find(
                    filter,
                    new ListCallback<Budget>() {
                        @Override
                        public void onSuccess(List<Budget> objects) {
                            // Each budget becomes one list item. Its included RequestProfessional
                            // is taken out and given the request, budget, user and current
                            // professional, so the adapter reads everything from the
                            // RequestProfessional.
                            requests.clear();
                            for (Budget budget : objects) {
                                RequestProfessional rp = budget.getRequestprofessional();
                                // Clearing this link before attaching the budget to the item keeps
                                // the budget and the item from pointing at each other.
                                budget.setRequestprofessional(null);
                                rp.setRequest(budget.getRequest());
                                // The user included on the budget is also set on the request, so
                                // the request's owner is available from the item.
                                rp.getRequest().setUser(budget.getUser());
                                rp.setBudget(budget);
                                rp.setUser(budget.getUser());
                                rp.setProfessional(Professional.getCurrent());
                                requests.add(rp);
                            }
                            // An empty result shows the no-results view with the saved message;
                            // any result hides the view.
                            if (requests.size() <= 0) {
                                noResultsText.setText(noResultsMessage);
                                noResults.setVisibility(View.VISIBLE);
                            } else
                                noResults.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();

                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // An error reuses the no-results view with the connection error text,
                            // and the list keeps its previous contents.
                            swipeRefreshLayout.setRefreshing(false);
                            noResultsText.setText(R.string.error_conex);
                            noResults.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }
        /**
         * Pull-to-refresh runs the same query as onResume.
         */
        @Override
        public void onRefresh() {
            loadRequests();
        }
    }
}
