/*
 * Edits a week of timetables and returns them to the caller as JSON. Callers build the launch
 * intent with createIntent. onCreate parses any timetables passed in, falling back to
 * Timetable.createDefaultTimetables. The save button serializes the adapter's timetables into the
 * result and finishes.
 */
package com.pelmemex.timbrit.ui.components.timetables;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.ui.TimbritActivity;

import java.util.List;

public class TimetableActivity extends TimbritActivity {

    public static int TIMETABLE_REQUEST_CODE = 333;
    public static String EXTRA_TIMETABLES = "EXTRA_TIMETABLES";

    Button saveTimetables;
    RecyclerView recyclerView;
    TimetableAdapter timetableAdapter;
    List<Timetable> timetables;

    /**
     * A null list adds no extra, which makes the activity start from the default timetables.
     */
    public static Intent createIntent(Context context, List<Timetable> timetables) {
        Intent intent = new Intent(context, TimetableActivity.class);
        if(timetables != null) {
            intent.putExtra(EXTRA_TIMETABLES, LoopbackClient.getInstance().getModels().getCategoryRepository().toJson(timetables));
        }

        return intent;
    }

    private void initExtras() {
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            if (extras.containsKey(EXTRA_TIMETABLES)) {
                // Stays null when the extra is absent, which onCreate treats as a request for the
                // defaults.
                this.timetables = LoopbackClient.getInstance().getModels().getTimetableRepository().fromJsonList(extras.getString(EXTRA_TIMETABLES));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);

        // Must run before the adapter is built, since the adapter takes this.timetables.
        initExtras();

        saveTimetables = (Button) findViewById(R.id.timetable_save);

        saveTimetables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        timetableAdapter = new TimetableAdapter(this, this.timetables != null ? this.timetables : Timetable.createDefaultTimetables());
        recyclerView.setAdapter(timetableAdapter);
    }

    private void save() {
        Intent intent = new Intent();
        // The result uses the same extra key as the launch intent, so callers read it back with
        // EXTRA_TIMETABLES.
        intent.putExtra(EXTRA_TIMETABLES, LoopbackClient.getInstance().getModels().getTimetableRepository().toJson(timetableAdapter.getTimetables()));

        // Leaving any other way sets no result here, so the caller receives Android's default
        // cancelled result.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
