/*
 * Signs a user in with email and password or through Facebook, and closes the screen once the
 * backend accepts the login. onCreate binds the views and wires the listeners. The keyboard Done
 * action and the plain Facebook button act by clicking other buttons. The email path checks the
 * fields locally first. It then tries the user repository and, on any error, the professional
 * repository with the same fields; only a failure of that second attempt shows a message. Facebook
 * results reach this screen through onActivityResult, which must hand them to the CallbackManager
 * that onCreate creates.
 */
package com.pelmemex.timbrit.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.UserRepository;

import cz.msebera.android.httpclient.client.HttpResponseException;

public class LoginUserActivity extends TimbritActivity {
    Button mLoginButton;
    ImageButton mCloseButton;
    TextView emailText;
    TextView passwordText;
    Button forgotPassword;
    LoginButton facebookLoginButton;
    Button facebookFakeButton;

    /**
     * Created in onCreate and fed by onActivityResult; the Facebook LoginButton reports its
     * outcome only through this manager.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_login_user);
        facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        facebookFakeButton = (Button) findViewById(R.id.facebook_fake_button);
        mCloseButton = (ImageButton) findViewById(R.id.register_user_close_button);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        mLoginButton = (Button) findViewById(R.id.login_action);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        emailText = (TextView) findViewById(R.id.login_user_email);
        passwordText = (TextView) findViewById(R.id.login_user_password);
        forgotPassword = (Button) findViewById(R.id.login_forgot);

        // Captured so the anonymous listener can hand the activity to the dialog, since this
        // inside the listener is the listener itself.
        final LoginUserActivity activity = this;
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimbritDialog.with(activity).showRecoverPassword();
            }
        });

        // Returning true only for Done consumes that action and starts a login; other editor
        // actions fall through to default handling.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    mLoginButton.performClick();
                }
                return handled;
            }
        });

        // Forwards the click to the SDK's LoginButton, so both buttons start the same Facebook
        // flow.
        facebookFakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginButton.performClick();
            }
        });

        facebookLoginButton.setReadPermissions("email", "public_profile");

        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Trades the Facebook token string for a backend session; the screen closes only
                // when that exchange succeeds, and any error here is only printed, leaving the
                // screen open without a message.
                LoopbackClient.getInstance().getModels().getUserRepository().loginFacebook(loginResult.getAccessToken().getToken(), new UserRepository.LoginCallback() {
                    @Override
                    public void onSuccess(AccessToken accessToken, Object currentUser) {
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();

                    }
                });
            }

            // A cancelled Facebook login does nothing and the screen stays as it was.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the callback registered in onCreate would never receive the
        // Facebook result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any error from the user login, not only a rejected password, leads to a second attempt as a
     * professional, so a user's bad password costs two requests.
     */
    public void login() {
        if (validate()) {
            LoopbackClient.getInstance().getModels().getUserRepository().loginUser(emailText.getText().toString(), passwordText.getText().toString(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess(AccessToken token, User user) {
                    LoginUserActivity.this.finish();
                }

                @Override
                public void onError(Throwable t) {
                    // The fields are read again here, so text edited while the first request was
                    // running goes into this one.
                    LoopbackClient.getInstance().getModels().getProfessionalRepository().loginUser(emailText.getText().toString(), passwordText.getText().toString(), new UserRepository.LoginCallback<Professional>() {
                        @Override
                        public void onSuccess(AccessToken token, Professional user) {
                            LoginUserActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A 401 means the credentials were rejected; any other status and any
                            // non-HTTP error, such as a network failure, gets the generic message.
                            if (t instanceof HttpResponseException) {
                                int statusCode = ((HttpResponseException) t).getStatusCode();
                                if (statusCode == 401) {
                                    showError(R.string.error_login);
                                } else {
                                    showError(R.string.error_unknow);
                                }
                            } else {
                                showError(R.string.error_unknow);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops at the first problem, so at most one dialog appears: an invalid email with a
     * 3-character password reports only the email. The password needs at least 6 characters, so
     * "abcde" fails and "abcdef" passes.
     */
    public boolean validate() {
        boolean valid = true;

        if (!Helpers.isValidEmail(emailText.getText())) {
            valid = false;
            showError(R.string.validation_email);
        } else if (passwordText.getText().length() < 6) {
            valid = false;
            showError(R.string.validation_password);
        }

        return valid;
    }

    /**
     * Shows the given string resource in an error dialog with a single close button, used both for
     * field checks and for failed logins.
     */
    @Override
    public void showError(int res) {
        TimbritDialog.with(LoginUserActivity.this).getBuilder()
                .title(R.string.error_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginUserActivity.class);
    }

    public void back() {
        // Takes the same path as the system back key.
        onBackPressed();
    }

}
