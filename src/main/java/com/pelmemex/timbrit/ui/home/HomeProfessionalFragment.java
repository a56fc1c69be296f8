/*
 * Shows a professional's dashboard: counts of requests, budgets by state and chats, notification
 * badges, and a profile completion circle. The three cards open the requests listing, the budgets
 * listing and the profile editor for the current professional. Stats are fetched from the Loopback
 * professional repository each time the fragment resumes and whenever a ReloadUserEvent arrives on
 * the event bus. Both paths go through loadStats and differ only in the reload flag handed on to
 * the professional. Views are looked up once in onCreateView and written only from the stats
 * callback.
 */
package com.pelmemex.timbrit.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.ui.cotizaciones.professional.CotizacionesProfesionalActivity;
import com.pelmemex.timbrit.ui.login.RegisterProfessionalActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeProfessionalFragment extends Fragment  {

    TextView requestCount;
    TextView budgetCount;
    TextView budgetPendingCount;
    TextView budgetAcceptedCount;
    TextView budgetRejectedCount;
    TextView chatCount;
    TextView textPercent;
    TextView badgeRequest;
    TextView badgeBudget;

    FrameLayout framePending;
    FrameLayout frameAccepted;
    FrameLayout frameRejected;
    FrameLayout circlePercent;

    CardView cardBudgets;
    CardView cardRequests;
    CardView cardProfile;

    /**
     * Takes no arguments; the fragment reads everything from Professional.getCurrent() at run
     * time.
     */
    public static HomeProfessionalFragment newInstance() {
        return new HomeProfessionalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container, since the fragment host adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_home_professional, container, false);
        this.requestCount = (TextView) view.findViewById(R.id.dash_count_req);

        this.budgetCount = (TextView) view.findViewById(R.id.dash_count_budget);
        this.budgetPendingCount = (TextView) view.findViewById(R.id.dash_count_budget_pending);
        this.budgetAcceptedCount = (TextView) view.findViewById(R.id.dash_count_budget_accepted);
        this.budgetRejectedCount = (TextView) view.findViewById(R.id.dash_count_budget_rejected);

        this.chatCount = (TextView) view.findViewById(R.id.dash_count_chat);
        this.textPercent = (TextView) view.findViewById(R.id.text_percent);

        this.badgeRequest = (TextView) view.findViewById(R.id.request_badge);
        this.badgeBudget= (TextView) view.findViewById(R.id.budget_badge);

        this.framePending = (FrameLayout) view.findViewById(R.id.frame_count_budget_pending);
        this.frameAccepted = (FrameLayout) view.findViewById(R.id.frame_count_budget_accepted);
        this.frameRejected = (FrameLayout) view.findViewById(R.id.frame_count_budget_rejected);
        this.circlePercent = (FrameLayout) view.findViewById(R.id.circle_percent);

        cardRequests = (CardView)view.findViewById(R.id.dash_cta_req);
        cardRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SolicitudProfessionalListingActivity.createIntent(getContext());
                startActivity(intent);
            }
        });
        cardBudgets = (CardView)view.findViewById(R.id.dash_cta_budget);
        cardBudgets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = CotizacionesProfesionalActivity.createIntent(getContext());
                startActivity(intent);

            }
        });

        cardProfile = (CardView)view.findViewById(R.id.dash_cta_profile);
        cardProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current professional is passed as is, without the null check that loadStats
                // makes.
                Intent intent = RegisterProfessionalActivity.createIntent(getContext(), Professional.getCurrent());
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a listing or the profile editor refreshes the
        // counts; true is forwarded to setStats.
        this.loadStats(true);
    }

    /**
     * Does nothing when no professional is current. The request is asynchronous and its callback
     * writes the views found in onCreateView. The reload flag is only forwarded to
     * Professional.setStats.
     */
    private void loadStats(Boolean reload){
        if(Professional.getCurrent() != null) {
            LoopbackClient.getInstance().getModels()
                    .getProfessionalRepository()
                    .stats(Professional.getCurrent().getId().toString(), new ObjectCallback<Professional.Stats>() {
                        @Override
                        public void onSuccess(Professional.Stats object) {
                            requestCount.setText(String.valueOf(object.getRequestsCount()));
                            // Badges appear only for a positive count; a count of 0 hides them.
                            if(object.getRequestsNotifications() > 0){
                                badgeRequest.setText(String.valueOf(object.getRequestsNotifications()));
                                badgeRequest.setVisibility(View.VISIBLE);
                            }else{
                                badgeRequest.setVisibility(View.GONE);
                            }


                            budgetCount.setText(String.valueOf(object.getBudgets()));

                            if(object.getBudgetNotifications() > 0){
                                badgeBudget.setText(String.valueOf(object.getBudgetNotifications()));
                                badgeBudget.setVisibility(View.VISIBLE);
                            }else{
                                badgeBudget.setVisibility(View.GONE);
                            }

                            // The pending counter shows the sent-budget count.
                            budgetPendingCount.setText(String.valueOf(object.getBudgetsSended()));
                            budgetAcceptedCount.setText(String.valueOf(object.getBudgetsAccepted()));
                            budgetRejectedCount.setText(String.valueOf(object.getBudgetsRejected()));
                            chatCount.setText(String.valueOf(object.getNotificationsChat()));

                            // Each state frame turns orange while that state has notifications and
                            // goes back to the plain circle otherwise.
                            if(object.getBudgetNotificationsSended() > 0){
                                framePending.setBackgroundResource(R.drawable.circle_dashboard_mini_orange);
                            }else{
                                framePending.setBackgroundResource(R.drawable.circle_dashboard_mini);
                            }

                            if(object.getBudgetNotificationsAccepted() > 0){
                                frameAccepted.setBackgroundResource(R.drawable.circle_dashboard_mini_orange);
                            }else{
                                frameAccepted.setBackgroundResource(R.drawable.circle_dashboard_mini);
                            }

                            if(object.getBudgetNotificationsRejected() > 0){
                                frameRejected.setBackgroundResource(R.drawable.circle_dashboard_mini_orange);
                            }else{
                                frameRejected.setBackgroundResource(R.drawable.circle_dashboard_mini);
                            }
                            if(object.getBudgetNotificationsSended() > 0){
                                framePending.setBackgroundResource(R.drawable.circle_dashboard_mini_orange);
                            }else{
                                framePending.setBackgroundResource(R.drawable.circle_dashboard_mini);
                            }

                            // Read again inside the callback, which runs later, and checked for
                            // null before use.
                            Professional professional = Professional.getCurrent();
                            if(professional != null) {
                                professional.setStats(object, reload);
                                // Completion starts at 75 and gains 8.3 for each of picture, phone
                                // and description that is set; the float increment is added to a
                                // double, so sums carry float rounding.
                                double percentFinal = 75.00f;
                                float percentIncrement = 8.3f;

                                if (professional.getPicture() != null) {
                                    percentFinal += percentIncrement;
                                }
                                if (!TextUtils.isEmpty(professional.getPhone())) {
                                    percentFinal += percentIncrement;
                                }
                                if (!TextUtils.isEmpty(professional.getDesc())) {
                                    percentFinal += percentIncrement;
                                }
                                // Rounded up: picture and phone give 75 + 16.6 = 91.6, shown as
                                // 92%; all three give about 99.9, shown as 100%; none gives 75%.
                                percentFinal = Math.ceil(percentFinal);
                                int percentInt = (int) percentFinal;
                                textPercent.setText(String.format("%d%%", percentInt));
                                // Above 75 the circle turns orange with an alpha equal to the
                                // percent, so 84% gives alpha 0.84. At exactly 75 it stays the
                                // plain circle at full opacity.
                                if (percentInt > 75) {
                                    float alpha = (percentInt / 100.0f);
                                    circlePercent.setBackgroundResource(R.drawable.circle_dashboard_orange);
                                    circlePercent.setAlpha(alpha);
                                }else{
                                    circlePercent.setBackgroundResource(R.drawable.circle_dashboard);
                                    circlePercent.setAlpha(1f);
                                }
                            }
                        }

                        // A failed request leaves the previous numbers on screen.
                        @Override
                        public void onError(Throwable t) {

                        }
                    });
        }
    }

    /**
     * Being sticky, an event posted while the fragment was stopped is delivered on the main thread
     * right after register in onStart, and it reloads with false.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadUserEvent(ReloadUserEvent event) {
        this.loadStats(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so the handler never runs while the fragment
        // is not started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
