/*
 * Runs the registration screen. It collects email, repeated email, password and name, checks them
 * in order, then creates and saves a user through the LoopbackClient user repository. It then logs
 * in with the same credentials and finishes the screen. A Facebook path runs alongside: a visible
 * button forwards taps to the SDK LoginButton, the SDK's result comes back through
 * onActivityResult into callbackManager, and the Facebook token is exchanged for a server login.
 * The activity listens on EventBus only between onStart and onStop, and closes itself when a
 * sticky ReloadUserEvent carries a user.
 */
package com.pelmemex.timbrit.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.EventService;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import cz.msebera.android.httpclient.client.HttpResponseException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterUserActivity extends TimbritActivity
{

    ImageButton mCloseButton;
    Button mLoginButton;
    Button mRegisterButton;
    TextView emailText;
    TextView remailText;
    TextView passwordText;
    TextView nameText;
    TextView registerTermsText;
    LoginButton facebookLoginButton;
    Button facebookFakeButton;
    /**
     * Created in onCreate and fed by onActivityResult; the Facebook login result reaches the
     * callback registered on the LoginButton only through this object.
     */
    CallbackManager callbackManager;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        facebookFakeButton = (Button) findViewById(R.id.facebook_fake_button);
        mCloseButton = (ImageButton) findViewById(R.id.register_user_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick (View v)
            {
                back();
            }
        });
        mLoginButton = (Button) findViewById(R.id.register_user_login_button);
        // Captured because inside the anonymous listener `this` refers to the listener, not the
        // activity.
        final Context activity = this;
        mLoginButton.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick (View v)
            {
                Intent intent = LoginUserActivity.createIntent(activity);
                startActivity(intent);
            }
        });

        mRegisterButton = (Button) findViewById(R.id.register_user_register_button);
        registerTermsText = (TextView) findViewById(R.id.register_terms);
        // The register_copy string is parsed as HTML, so its markup shows as formatted text
        // instead of raw tags.
        registerTermsText.setText(Html.fromHtml(getString(R.string.register_copy)));
        mRegisterButton.setOnClickListener(new View.OnClickListener () {
            @Override public void onClick (View v)
            {
                register();
            }
        });

        emailText = (TextView) findViewById(R.id.register_user_email);
        remailText = (TextView) findViewById(R.id.register_user_remail);
        passwordText = (TextView) findViewById(R.id.register_user_password);
        nameText = (TextView) findViewById(R.id.register_user_name);

        // Pressing Done in the name field submits the form exactly as the register button does.
        // Any other action returns false, so the default editor handling still runs.
        nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    mRegisterButton.performClick();
                }
                return handled;
            }
        });
        // The plain button forwards its tap to the SDK LoginButton, which starts the Facebook
        // login flow.
        facebookFakeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                facebookLoginButton.performClick();
            }
        });

        // Requests email and public_profile. The permissions are set here in onCreate, before any
        // tap can start the login.
        facebookLoginButton.setReadPermissions("email", "public_profile");
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override public void onSuccess (LoginResult loginResult)
            {
                User.Repository userRepository = LoopbackClient.getInstance().getModels().getUserRepository();
                // The Facebook token string is exchanged for a server session. On success the
                // screen closes; on failure only the stack trace is printed and the form stays
                // open.
                userRepository.loginFacebook(loginResult.getAccessToken().getToken(), new UserRepository.LoginCallback() {
                    @Override public void onSuccess (AccessToken accessToken, Object currentUser)
                    {
                        finish();
                    }

                    @Override public void onError (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
            }

            // Cancelling the Facebook login does nothing, so the user stays on the form.
            @Override public void onCancel ()
            {

            }

            @Override public void onError (FacebookException exception)
            {
                exception.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without forwarding the result to the Facebook SDK, the FacebookCallback registered in
        // onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static Intent createIntent(Context contex)
    {
        return new Intent(contex, RegisterUserActivity.class);
    }

    /**
     * Nothing happens unless validate passes, and validate shows its own error. After a successful
     * save, it logs in with the email and password held on the user object, so the new account is
     * signed in right away. Each outcome is set as a dismiss listener before the loading dialog is
     * dismissed, so finish or the error dialog runs only after the spinner has closed.
     */
    public void register()
    {
        if(validate())
        {
            final User.Repository repository = LoopbackClient.getInstance().getModels().getUserRepository();
            final User user = repository.createUser(emailText.getText().toString(), passwordText.getText().toString());
            user.setName(nameText.getText().toString());
            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.creating_user);
            dialog.show();
            user.save(new VoidCallback() {
                @Override
                public void onSuccess() {

                    // Tracked right after the save succeeds and before login, so a registration is
                    // recorded even if the automatic login then fails.
                    EventService.trackRegisterUser(dialog.getContext(), user);
                    repository.loginUser(user.getEmail(), user.getPassword(), new UserRepository.LoginCallback<User>() {
                        @Override public void onSuccess (AccessToken accessToken, User currentUser)
                        {
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss (DialogInterface dialog)
                                {
                                    finish();
                                }
                            });
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable t) {
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss (DialogInterface dialog)
                                {
                                    showError(R.string.error_user_register);
                                }
                            });
                            dialog.dismiss();
                        }
                    });

                }

                @Override
                public void onError(final Throwable t) {
                    // The status check applies only when the failure is an HttpResponseException.
                    // Any other throwable, or any other status code, gets the generic registration
                    // error.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss (DialogInterface dialog)
                        {
                            // 422: the e-mail is already registered
                            if(t instanceof HttpResponseException
                                    && ((HttpResponseException)t).getStatusCode() == 422)
                            {
                                showError(R.string.error_email_exist);
                            }
                            else
                            {
                                showError(R.string.error_user_register);
                            }
                        }
                    });
                    dialog.dismiss();
                }
            });
        }
    }

    public boolean validate()
    {
        boolean result = false;
        if(!Helpers.isValidEmail(emailText.getText()))
        {
            showError(R.string.validation_email);
        }
        else if(!emailText.getText().toString().equals(remailText.getText().toString()))
        {
            showError(R.string.validation_remail);
        }
        else if (passwordText.getText().length() < 6)
        {
            showError(R.string.validation_password);
        }
        else if (TextUtils.isEmpty(nameText.getText()))
        {
            showError(R.string.validation_name);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Shows an error dialog with the shared error title, icon and close button, using res as the
     * message text.
     */
    @Override
    public void showError(int res) {
        TimbritDialog.with(this)
                .getBuilder()
                .title(R.string.error_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here, paired with unregister in onStop, limits event delivery to while the
        // screen is started. Registering also delivers any pending sticky event at once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Because the event is sticky, a login posted while this screen was stopped is delivered as
     * soon as it registers again. The null user of a logout leaves the screen open.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadUserEvent(ReloadUserEvent event)
    {
        if(event.getUser() != null)
        {
            finish();
        }
    }

    /**
     * Delegates to the normal back handling, so the close button behaves like the system back key.
     */
    public void back()
    {
        onBackPressed();
    }
}
