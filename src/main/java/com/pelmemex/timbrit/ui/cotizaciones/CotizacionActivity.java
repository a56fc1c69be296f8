/*
 * Shows one budget read-only and lets the viewer answer or edit it. The budget arrives as JSON
 * under EXTRA_BUDGET and is parsed back in onCreate. It is then compared with the current
 * professional to set isOwner, which bindData uses to choose which buttons to wire. The owner gets
 * one Modify button that opens CotizacionFormActivity for a result; onActivityResult parses the
 * edited budget and calls bindData again. Other viewers get Accept and Reject, which set the
 * status, save the budget and close the screen once the save succeeds.
 */
package com.pelmemex.timbrit.ui.cotizaciones;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.callbacks.VoidCallback;

public class CotizacionActivity extends TimbritActivity {

    TextView dateTextView;
    TextView timeTextView;
    TextView descTextView;
    TextView validityTextView;
    TextView totalTextView;
    LinearLayout conceptsLayout;
    Button ctaAccept;
    Button ctaReject;
    LinearLayout contentButtons;

    /**
     * The budget on screen. The Accept and Reject handlers change its status before saving, and
     * onActivityResult replaces it with the edited copy.
     */
    Budget budget;

    public static final String EXTRA_BUDGET = "EXTRA_BUDGET";
    /**
     * Set to true only when the current professional's id equals the budget's professionalId; it
     * stays false when Professional.getCurrent returns null.
     */
    Boolean isOwner = false;

    /**
     * Passes the budget as a JSON string from the budget repository, so the new screen works on
     * its own parsed copy rather than on this object.
     */
    public static Intent createIntent(Context context, Budget budget) {
        final Intent intent = new Intent(context, CotizacionActivity.class);
        intent.putExtra(EXTRA_BUDGET, LoopbackClient.getInstance().getModels().getBugdetRepository().toJson(budget));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cotizacion);
        dateTextView = (TextView) findViewById(R.id.budget_date);
        timeTextView = (TextView) findViewById(R.id.budget_time);
        validityTextView = (TextView) findViewById(R.id.budget_validity);
        descTextView = (TextView) findViewById(R.id.budget_desc);
        totalTextView = (TextView) findViewById(R.id.total_price);
        conceptsLayout = (LinearLayout) findViewById(R.id.budget_concepts);
        ctaAccept = (Button) findViewById(R.id.cta_acccept);
        ctaReject = (Button) findViewById(R.id.cta_reject);
        contentButtons = (LinearLayout) findViewById(R.id.layout_choice);

        Bundle extras = getIntent().getExtras();
        // retrieve values form bundle
        if (extras == null) {
            budget = null;
        } else {
            // When extras exist but hold no EXTRA_BUDGET, budget stays null.
            if (extras.getString(EXTRA_BUDGET) != null) {
                budget = LoopbackClient.getInstance().getModels().getBugdetRepository().fromJson(extras.getString(EXTRA_BUDGET));
            }

            final Professional professional = Professional.getCurrent();
            if (professional != null && professional.getId().equals(budget.getProfessionalId())) {
                this.isOwner = true;
            }

            // Runs after isOwner is set, since bindData reads it to pick the owner or viewer
            // buttons.
            bindData();
        }

        // Once the budget has any status other than none, the choice row is hidden from the user.
        // A decided budget cannot be answered again from this screen; its owner keeps Modify.
        if (!this.isOwner && budget.enumStatus() != Budget.Status.none) {
            contentButtons.setVisibility(View.GONE);
        }

    }

    /**
     * Fills every view from budget and wires the buttons. It runs again after an edit, so each
     * listener set here replaces the one from the previous call.
     */
    public void bindData() {

        dateTextView.setText(Helpers.sortDate(budget.getDate(), true));
        timeTextView.setText(budget.getTime());
        validityTextView.setText(budget.getValidity().getName());

        // TextUtils.isEmpty treats null like an empty string, so a missing description also hides
        // the view.
        if (!TextUtils.isEmpty(budget.getDesc())) {
            descTextView.setText(budget.getDesc());
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }

        totalTextView.setText(Helpers.moneyFormat(budget.getAmount()));

        if (budget.getConcepts() != null) {
            updateConcepts();
        }

        // Named reference for the anonymous listeners, where this would mean the listener itself.
        final CotizacionActivity activity = this;

        if (this.isOwner) {
            ctaReject.setVisibility(View.GONE);
            ctaAccept.setText(R.string.modify);
            ctaAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an accepted budget is read-only; one with status none or rejected still
                    // opens the edit form.
                    if (budget.enumStatus() != Budget.Status.accepted) {
                        final Intent intent = CotizacionFormActivity.createIntent(activity, budget);
                        startActivityForResult(intent, CotizacionFormActivity.REQUEST_BUDGET_UPDATED);
                    } else {
                        TimbritDialog.with(activity).showInfo(R.string.budget_readonly).show();
                    }
                }
            });
        } else {
            // Attaches the budget repository to the parsed budget before either save call below
            // runs.
            budget.setRepository(LoopbackClient.getInstance().getModels().getBugdetRepository());
            ctaAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MaterialDialog dialog = TimbritDialog.with(activity).loading(R.string.action_save);
                    dialog.show();
                    // The status is changed locally first, so save sends the budget with accepted
                    // already set.
                    budget.setStatus(Budget.Status.accepted.toString());
                    budget.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            // finish is put in the dismiss listener so the screen closes only
                            // after the loading dialog is gone.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Rolls the local status back to none. Viewers only see these buttons
                            // while the status is none, so this restores the value it had before
                            // the click.
                            budget.setStatus(Budget.Status.none.toString());
                            dialog.dismiss();
                            TimbritDialog.with(activity).showError(R.string.error_conex);
                        }
                    });
                }
            });

            ctaReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MaterialDialog dialog = TimbritDialog.with(activity).loading(R.string.action_save);
                    dialog.show();
                    budget.setStatus(Budget.Status.rejected.toString());
                    budget.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Same rollback as for Accept: the rejected status is cleared so a
                            // retry starts from none.
                            budget.setStatus(Budget.Status.none.toString());
                            dialog.dismiss();
                            TimbritDialog.with(activity).showError(R.string.error_conex);
                        }
                    });
                }
            });
        }


        if (budget.enumStatus() != Budget.Status.none) {

        }

    }

    /**
     * Clears the list and inflates one read-only row per concept, showing its description and its
     * amount through Helpers.moneyFormat. Clearing first keeps a second call from doubling the
     * rows.
     */
    public void updateConcepts() {

        conceptsLayout.removeAllViews();
        View v;
        TextView textview;
        TextView priceTextView;

        for (final Budget.Concept concept : budget.getConcepts()) {

            // Inflated with attachToRoot false so the row gets the list's layout params and is
            // added once, by addView below.
            v = LayoutInflater.from(this).inflate(R.layout.item_budget_concept_readonly, conceptsLayout, false);

            textview = (TextView) v.findViewById(R.id.concept_text);
            priceTextView = (TextView) v.findViewById(R.id.concept_price);

            textview.setText(concept.getDesc());
            priceTextView.setText(Helpers.moneyFormat(concept.getAmount()));

            conceptsLayout.addView(v);

        }

    }

    /**
     * Only reacts to REQUEST_BUDGET_UPDATED with RESULT_OK, so a cancelled edit leaves the shown
     * budget untouched. The form returns the saved budget as JSON under its own EXTRA_BUDGET key.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CotizacionFormActivity.REQUEST_BUDGET_UPDATED) {
            if(resultCode == Activity.RESULT_OK) {
                String extra = data.getStringExtra(CotizacionFormActivity.EXTRA_BUDGET);
                budget = LoopbackClient.getInstance().getModels().getBugdetRepository().fromJson(extra);
                bindData();
            }
        }
    }

}
