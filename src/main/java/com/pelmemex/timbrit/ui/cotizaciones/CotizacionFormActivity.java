/*
 * Builds a budget for a professional's request, or edits an existing one, and saves it. The intent
 * carries either a RequestProfessional or a Budget as JSON. A request starts a new budget with one
 * empty concept, while a budget fills the form from the stored values. The concepts list is the
 * working state: each inflated row writes its description and amount back into its own Concept,
 * and updateTotal sums the list after each change. On submit, validate copies the widgets into
 * budget through bindData, then totals and checks it. createBudget then saves it and returns the
 * saved budget as JSON with RESULT_OK.
 */
package com.pelmemex.timbrit.ui.cotizaciones;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torvotia.currencyedittext.CurrencyEditText;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.Country;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Validity;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.SelectDateComponent;
import com.pelmemex.timbrit.ui.components.SelectOptionListComponent;
import com.pelmemex.timbrit.ui.components.SelectTimeComponent;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class CotizacionFormActivity extends TimbritActivity {

    /**
     * Request code that CotizacionActivity uses when it opens this form to edit, and checks again
     * in its onActivityResult.
     */
    public static final int REQUEST_BUDGET_UPDATED = 22;
    TextView priceTotal;
    EditText descTextView;
    SelectDateComponent dateComponent;
    SelectTimeComponent timeComponent;
    SelectOptionListComponent<Validity> validitySelect;
    Button ctaAddConcept;
    Button ctaCreate;
    LinearLayout conceptsLayout;
    /**
     * Rebuilt by updateConcepts with one row view per concept, in the same order as concepts.
     */
    ArrayList<View> budgetLayouts = new ArrayList<>();

    RequestProfessional requestProfessional;
    /**
     * Working copy of the budget's concepts. Additions and removals touch only this list until
     * validate stores it in budget with setConcepts.
     */
    ArrayList<Budget.Concept> concepts;
    Budget budget;

    public static final String EXTRA_REQUEST_PRO = "EXTRA_REQUEST_PRO";
    public static final String EXTRA_BUDGET = "EXTRA_BUDGET";

    public static Intent createIntent(Context context, RequestProfessional requestProfessional) {
        Intent intent = new Intent(context, CotizacionFormActivity.class);
        intent.putExtra(EXTRA_REQUEST_PRO, LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().toJson(requestProfessional));
        return intent;
    }

    public static Intent createIntent(Context context, Budget budget) {
        Intent intent = new Intent(context, CotizacionFormActivity.class);
        intent.putExtra(EXTRA_BUDGET, LoopbackClient.getInstance().getModels().getBugdetRepository().toJson(budget));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cotizacion_form);
        dateComponent = (SelectDateComponent) findViewById(R.id.budget_date);
        timeComponent = (SelectTimeComponent) findViewById(R.id.budget_time);
        descTextView = (EditText) findViewById(R.id.budget_desc);
        conceptsLayout = (LinearLayout) findViewById(R.id.budget_concepts);
        ctaAddConcept = (Button) findViewById(R.id.cta_add_concept);
        priceTotal = (TextView) findViewById(R.id.total_price);
        ctaCreate = (Button) findViewById(R.id.cta_crear);

        BaseRepository.Filter filter = new BaseRepository.Filter();
        // Validity options are loaded in ascending time order, and index 0, the first of that
        // order, is preselected.
        filter.getOrder().add("time ASC");
        validitySelect = (SelectOptionListComponent<Validity>) findViewById(R.id.budget_validity);
        validitySelect.setDefaultSelected(0);
        validitySelect.setRepository(LoopbackClient.getInstance().getModels().getValidityRepository(), filter);

        ctaAddConcept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addConcept();
            }
        });
        ctaCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBudget();
            }
        });

        // A request extra wins over a budget extra; the budget extra is read only when no request
        // extra is present.
        Bundle extras = getIntent().getExtras();
        // retrieve values form bundle
        if (extras == null) {
            requestProfessional = null;
        } else if (extras.getString(EXTRA_REQUEST_PRO) != null) {
            requestProfessional = LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().fromJson(extras.getString(EXTRA_REQUEST_PRO));
        } else if (extras.getString(EXTRA_BUDGET) != null) {
            budget = LoopbackClient.getInstance().getModels().getBugdetRepository().fromJson(extras.getString(EXTRA_BUDGET));
        }

        // New budget: it is tied to the request, the request's requestId and userId, and the
        // current professional, so requestProfessional must have been passed in this case.
        if (budget == null) {

            budget = new Budget();
            budget.setRepository(LoopbackClient.getInstance().getModels().getBugdetRepository());
            budget.setRequestprofessionalId(requestProfessional.getId());
            budget.setRequestId(requestProfessional.getRequestId());
            budget.setUserId(requestProfessional.getUserId());
            budget.setProfessionalId(Professional.getCurrent().getId());
            concepts = new ArrayList<>();
            addConcept();
        } else {
            // Editing: the concepts are copied into a new list before the widgets are filled from
            // budget.
            concepts = new ArrayList<>(budget.getConcepts());
            updateValues();
        }

    }

    /**
     * Puts the stored budget into the widgets. The time is kept as text, so Helpers.fromTime turns
     * it back into a Date for the time picker.
     */
    public void updateValues() {
        dateComponent.setDate(budget.getDate());
        timeComponent.setDate(Helpers.fromTime(budget.getTime()));
        validitySelect.setSelectedItem(budget.getValidity());
        descTextView.setText(budget.getDesc());
        updateConcepts();
        updateTotal();

    }

    /**
     * Copies the widgets into budget. The validity id, object and expiry are set only when a
     * validity is picked; the expiry comes from Helpers.addDays applied to the validity's time
     * value.
     */
    public void bindData() {
        budget.setDesc(descTextView.getText().toString());
        if (validitySelect.getSelectedItem() != null) {
            budget.setValidityId(validitySelect.getSelectedItem().getId());
            budget.setValidity(validitySelect.getSelectedItem());
            budget.setExpires(Helpers.addDays(validitySelect.getSelectedItem().getTime()));
        }

        // The picked day is kept and its hours and minutes are replaced from the time picker. For
        // example, a day at 00:00 plus a time of 14:30 gives that day at 14:30. This mutates the
        // Date held by the budget in place. A day picked without a time is kept, so the missing
        // time is the one reported.
        if (dateComponent.getDate() != null) {
            budget.setDate(dateComponent.getDate());
        }
        if (timeComponent.getDate() != null && dateComponent.getDate() != null) {
            // The time text is stored only when both a day and a time are picked, and the time
            // check in validate relies on this.
            budget.setTime(timeComponent.getTextLabel());
            Date dbudget = budget.getDate();
            Date tbudget = timeComponent.getDate();
            dbudget.setHours(tbudget.getHours());
            dbudget.setMinutes(tbudget.getMinutes());
            budget.setDate(dbudget);
        }
    }

    /**
     * Returns true only when every check passes. It shows just the first failing check, in the
     * order date, time, validity, concept text, maximum amount.
     */
    public boolean validate() {
        boolean valid = false;

        // bindData runs first so the checks see what is on screen now, not what was bound earlier.
        bindData();
        Boolean validConcepts = true;

        for(Budget.Concept concept : concepts) {
            if(TextUtils.isEmpty(concept.getDesc())) {
                validConcepts = false;
                break;
            }
        }

        // Sums in double, then stores the result as float. For two concepts of 100 and 250.5 the
        // amount is 350.5.
        Double total = 0.0;
        for (Budget.Concept concept : concepts) {
            total += concept.getAmount();
        }

        budget.setAmount(total.floatValue());
        budget.setConcepts(concepts);

        if (budget.getDate() == null) {
            showError(R.string.val_bud_date);
        } else if (budget.getTime() == null) {
            showError(R.string.val_bud_time);
        } else if (budget.getValidityId() == null) {
            showError(R.string.val_bud_validity);
        } else if (validConcepts == false) {
            showError(R.string.val_bud_concept);
        } else if (budget.getAmount() > 50000000) {
            // The limit is strict, so a total of exactly 50000000 passes while 50000100 is
            // rejected.
            showError(R.string.val_max_price);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Saves only after validate passes; nothing is sent while an error is shown.
     */
    public void createBudget() {

        if (validate()) {

            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.send_budget);
            dialog.show();
            budget.save(new VoidCallback() {
                @Override
                public void onSuccess() {

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The saved budget goes back as JSON under EXTRA_BUDGET, which
                            // CotizacionActivity parses in onActivityResult.
                            Intent data = new Intent();
                            data.putExtra(EXTRA_BUDGET, LoopbackClient.getInstance().getModels().getBugdetRepository().toJson(budget));
                            setResult(Activity.RESULT_OK, data);
                            finish();

                        }
                    });
                    dialog.dismiss();

                }

                @Override
                public void onError(Throwable t) {
                    // The error dialog is opened from the dismiss listener so it appears only
                    // after the loading dialog has closed. The form stays open for another try.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showError(R.string.error_unknow);
                        }
                    });
                    dialog.dismiss();
                }
            });

        }

    }

    @Override
    public void showError(int res) {
        TimbritDialog.with(this).showError(res);
    }

    /**
     * Appends a concept with amount 0 and no description, then rebuilds all rows. The empty
     * description makes validate fail until it is filled in.
     */
    public void addConcept() {

        Budget.Concept defaultConcept = new Budget.Concept();
        defaultConcept.setAmount(0.0f);
        concepts.add(defaultConcept);
        updateConcepts();

    }

    /**
     * Throws away every row and inflates one per concept again. Each row's listeners capture that
     * row's final concept, so edits land on the right object after any rebuild.
     */
    public void updateConcepts() {

        budgetLayouts = new ArrayList<>();
        conceptsLayout.removeAllViews();
        View v;
        TextView textview;
        for (final Budget.Concept concept : concepts) {

            v = LayoutInflater.from(this).inflate(R.layout.item_budget_concept, conceptsLayout, false);

            textview = (TextView) v.findViewById(R.id.concept_text);
            final CurrencyEditText priceView = (CurrencyEditText) v.findViewById(R.id.concept_price);

            if (Country.isColombia()) {
                // Colombian amounts are shown without decimal digits, matching the whole-unit raw
                // value set below.
                priceView.setDecimalDigits(0);
            }

            ImageButton conceptButton = (ImageButton) v.findViewById(R.id.concept_remove);

            if (!TextUtils.isEmpty(concept.getDesc())) {
                textview.setText(concept.getDesc());
            }

            // The stored amount is turned into the widget's raw value. Outside Colombia that value
            // is in cents, so 12.5 becomes 1250. In Colombia it has no decimals, so 1250 becomes
            // 125000 and then 1250 after dividing by 100. longValue drops any fraction. The float's
            // shortest decimal form is used, so 19.99 stays 1999 and no cent is lost.
            BigDecimal tmpVal = new BigDecimal(Float.toString(concept.getAmount()));
            tmpVal = tmpVal.multiply(new BigDecimal(100));

            Long val = Country.isColombia() ? (tmpVal.longValue() / 100L) : (tmpVal.longValue());

            priceView.setValue(val);

            priceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Moving the cursor is deferred so it runs after the widget's own focus
                    // handling has placed it.
                    Helpers.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            priceView.setSelection(priceView.getText().length());
                        }
                    });
                }
            });

            priceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted to the view's queue so the cursor goes to the end after the click has
                    // set its own position.
                    priceView.post(new Runnable() {
                        @Override
                        public void run() {
                            priceView.setSelection(priceView.getText().length());
                        }
                    });
                }
            });

            textview.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit is written straight into the concept without rebuilding the rows,
                    // so the field keeps focus while typing.
                    concept.setDesc(s.toString());
                }
            });

            priceView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Puts the cursor at the end before every change, so input is always appended
                    // to the amount.
                    priceView.setSelection(priceView.getText().length());
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String val = s.toString();

                    if (TextUtils.isEmpty(val)) {
                    }

                    // Reverses the conversion above. Outside Colombia the raw value is in cents,
                    // so 1250 becomes 12.5; in Colombia it is in whole units, so 1250 stays 1250.
                    if (!Country.isColombia()) {
                        Double amount = ((double) priceView.getRawValue()) / 100;
                        concept.setAmount(amount.floatValue());
                    } else {
                        Double amount = (double) priceView.getRawValue();
                        concept.setAmount(amount.floatValue());
                    }

                    // The total is refreshed on every keystroke, not only on submit.
                    updateTotal();

                }
            });

            conceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // removeConcept ignores the last remaining concept, so at least one row always
                    // stays; updateTotal then reflects any removal.
                    removeConcept(concept);
                    updateTotal();
                }
            });

            conceptsLayout.addView(v);
            budgetLayouts.add(v);
        }
    }

    /**
     * Sums the amounts in double and shows the result through Helpers.moneyFormat; amounts of 12.5
     * and 7.5 give 20.0.
     */
    public void updateTotal() {
        Double total = 0.0;
        for (Budget.Concept concept : concepts) {
            Log.d("concept", String.valueOf(concept.getAmount()));
            total += concept.getAmount();
        }
        Log.d("TOTAL", String.valueOf(total));
        priceTotal.setText(Helpers.moneyFormat(total));
    }

    public void removeConcept(Budget.Concept concept) {
        // Removes the first element equal to concept and rebuilds the rows. A list of one is left
        // as it is, so the form never has zero concepts.
        if (concepts.contains(concept) && concepts.size() > 1) {
            concepts.remove(concept);
            updateConcepts();
        }
    }

}
