/*
 * Base activity for the app's screens: it adds the action-bar back arrow, hides the soft keyboard
 * when a non-text view is touched, shows an optional "no results" panel and wraps the context for
 * Calligraphy fonts. onPostCreate runs after onCreate, so it can enable the back arrow, walk the
 * view tree with setupUI and look up the no_results views. The show, hide and evalError methods
 * all use those views. Subclasses override getShowBackButton to drop the back arrow, which also
 * changes how onOptionsItemSelected behaves.
 */
package com.pelmemex.timbrit.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmemex.timbrit.R;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TimbritActivity extends AppCompatActivity {

    /**
     * Looked up by id in onPostCreate; it is null in layouts without a no_results view, which is
     * why every error method checks it.
     */
    RelativeLayout noResults;
    TextView noResultsLabel;

    public static final int TAG_NOT_HIDE_KEYBOARD = 888;

    /**
     * Subclasses override this; when it returns false, no back arrow is shown and the home item is
     * not handled here.
     */
    public Boolean getShowBackButton(){
        return true;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            if (this.getShowBackButton())
              getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(findViewById(android.R.id.content).getRootView());

        this.noResults = (RelativeLayout) findViewById(R.id.no_results);
        this.noResultsLabel = (TextView) findViewById(R.id.no_results_label);

    }

    public void showErrorNetwork() {
        if (this.noResults != null && this.noResultsLabel != null) {
            this.noResultsLabel.setText(R.string.error_conex);
            this.noResults.setVisibility(View.VISIBLE);
        }
    }

    public void showError(int labelResource) {
        if (this.noResults != null && this.noResultsLabel != null) {
            this.noResultsLabel.setText(labelResource);
            this.noResults.setVisibility(View.VISIBLE);
        }
    }

    public void hideError() {
        if (this.noResults != null) {
            this.noResults.setVisibility(View.GONE);
        }
    }

    public void evalError(List items, int labelResource){
        evalError(items, labelResource, 0);
    }

    /**
     * Shows the error when the list has at most limit items, and hides it otherwise; e.g. with
     * limit 2, a list of 2 items shows labelResource and a list of 3 hides the panel. The
     * two-argument form passes limit 0, so there only an empty list shows the error.
     */
    public void evalError(List items, int labelResource, int limit) {
        if (items.size() <= limit) {
            if (noResults != null) {
                showError(labelResource);
            }
        } else {
            hideError();
        }
    }


   public static void hideSoftKeyboard(TimbritActivity activity) {
       // The window token comes from the focused view, so with nothing focused the call is
       // skipped.
       if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Visits every view under the given one, depth-first. EditTexts and views tagged with the
     * tag_not_hide_keyboard string keep their own touch handling, and every other view gets a
     * listener that hides the keyboard.
     */
    public void setupUI(View view) {
        final TimbritActivity activity = this;

        // Obtenemos el tag de la vista (si lo tiene)
        String hkTag = getString(R.string.tag_not_hide_keyboard);
        boolean notHideKeyboard = false;
        if (view.getTag() != null) {
            // The tag is compared through toString, so it must equal the string resource exactly.
            notHideKeyboard = hkTag.equals(view.getTag().toString());
        }

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && !notHideKeyboard) {
            // A view holds only one touch listener, so this replaces any listener set before
            // onPostCreate.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // With no action bar, or with the back button turned off, every item returns true without
        // reaching super.
        if (getSupportActionBar() != null && this.getShowBackButton()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return result;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy needs the wrapped base context to apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
