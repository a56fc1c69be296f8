/*
 * Shows the first step of professional registration, with an email field and a code field, each
 * with its own button, and moves on to the registration screen. This screen is not finished when
 * the next one starts, so it stays underneath. Between onStart and onStop it listens on EventBus
 * and closes itself once a reload event carries a user.
 */
package com.pelmemex.timbrit.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.models.Professional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreRegisterProfessionalActivity extends AppCompatActivity {
    EditText emailEditText;
    EditText codeEditText;
    Button emailButton;
    Button codeButton;
    ImageButton closeButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, PreRegisterProfessionalActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_register_professional);
        emailEditText = (EditText) findViewById(R.id.pre_check_email);
        codeEditText = (EditText) findViewById(R.id.preck_code_text);
        emailButton = (Button) findViewById(R.id.precheck_email_button);
        codeButton = (Button) findViewById(R.id.preck_code_button);
        closeButton = (ImageButton) findViewById(R.id.cta_close);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEmail();
            }
        });
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen, without going through onBackPressed.
                finish();
            }
        });
    }

    private void checkEmail() {
        nextStep(null);
    }

    private void checkCode() {
        nextStep(null);
    }

    /**
     * Starts the registration screen on top of this one without finishing it, so back returns
     * here.
     */
    private void nextStep(Professional professional) {
        Intent intent = RegisterProfessionalActivity.createIntent(this, professional);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop so the subscriber runs only while the screen is
        // started; registering a second time without unregistering would make EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event is sticky, so a login posted while this screen was stopped is delivered once
     * onStart registers again. finish() then runs on the main thread; the null user of a logout
     * leaves the screen open.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadUserEvent(ReloadUserEvent event) {
        if (event.getUser() != null) {
            finish();
        }
    }
}
