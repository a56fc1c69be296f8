package com.pelmemex.timbrit.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelmemex.timbrit.ui.main.MainActivity;

/**
 * The step the splash screen hands over to. It opens MainActivity and closes itself, so Back on
 * the main screen does not return here. The splash passes no extras, so none are forwarded.
 */
public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
