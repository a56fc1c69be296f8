/*
 * Runs the profile screen for the current user. It shows the email (read-only), name and picture,
 * and lets the user pick a location through MapsActivity, pick a new picture through the image
 * picker, change the password in a dialog, or log out. Both pickers return through
 * onActivityResult, which stores the choices on the user field and in pictureUri. Saving checks
 * the name, uploads a picked picture under a progress dialog, sets its id on the user, saves the
 * user and reloads the current user before finishing. onCreate loads the user from
 * User.getCurrent() before initControls and bindData, because both read it.
 */
package com.pelmemex.timbrit.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.MapsActivity;
import com.pelmemex.timbrit.ui.components.SelectOptionComponent;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserProfileActivity extends TimbritActivity
{
    public static String EXTRA_USER = "EXTRA_USER";
    private static int ALBUM_MODE_BG = 1111;
    private static int ALBUM_MODE_PICTURE = 2222;
    int albumMode;
    TextView emailText;
    TextView namedText;
    TextView passwordText;
    Button btnSave, btnLogout;
    CircleImageView pictureImageView;
    Uri pictureUri;
    SelectOptionComponent selectGeoPoint;
    private User user;

    /**
     * Serializes a non-null user to JSON under EXTRA_USER; a null user leaves the extra out.
     */
    public static Intent createIntent (Context context, User user)
    {
        Intent intent = new Intent(context, UserProfileActivity.class);
        if(user != null)
        {
            intent.putExtra(EXTRA_USER,LoopbackClient.getInstance().getModels().getUserRepository().toJson(user));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Loaded before initControls and bindData because both dereference user.
        user = User.getCurrent();
        initControls();
        bindData();
    }

    private void initControls()
    {
        emailText = (TextView) findViewById(R.id.register_user_email);
        namedText = (TextView) findViewById(R.id.register_user_name);
        passwordText = (TextView) findViewById(R.id.register_user_password);
        final UserProfileActivity activity = this;
        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v)
            {
                // Password changes go through a separate dialog; the password field itself is not
                // edited on this screen.
                TimbritDialog.with(activity).showChangePassword(user);
            }
        });
        btnSave = (Button) findViewById(R.id.save_buttom);
        btnLogout = (Button) findViewById(R.id.logout_session);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v)
            {
                User.Repository repository = LoopbackClient.getInstance().getModels().getUserRepository();
                // Both outcomes finish the screen, so a failed logout request still closes the
                // profile.
                repository.logout(new VoidCallback() {
                    @Override public void onSuccess ()
                    {
                        finish();
                    }

                    @Override public void onError (Throwable t)
                    {
                        finish();
                    }
                });
            }
        });
        selectGeoPoint = (SelectOptionComponent) findViewById(R.id.register_select_geo);
        selectGeoPoint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v)
            {
                // Missing details are replaced by an empty string before being passed to
                // MapsActivity along with the current geopoint and address.
                if(user.getDetails() == null)
                {
                    user.setDetails("");
                }
                Intent intent = MapsActivity.createIntent(
                        activity,
                        user.getGeopoint(),
                        user.getAddress(),
                        user.getDetails());
                // The picked location comes back in onActivityResult under MAPS_REQUEST_CODE.
                startActivityForResult(intent, MapsActivity.MAPS_REQUEST_CODE);
            }
        });

        // Without an address, the selector keeps the label from its layout.
        if(user.getAddress() != null)
        {
            selectGeoPoint.setTextLabel(user.getAddress());
        }
        pictureImageView = (CircleImageView) findViewById(R.id.user_picture);
        pictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v)
            {
                showAlbum();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v)
            {
                save();
            }
        });
    }

    private void bindData()
    {
        emailText.setText(user.getEmail());
        // The email is shown but disabled; registerFinish copies only the name from the form onto
        // the user.
        emailText.setEnabled(false);
        namedText.setText(user.getName());
        if(user.getPicture() != null)
        {
            // Loads the stored picture from its URL into the circular view, cropped to fill it.
            GlideApp.with(this).load(user.getPicture().getsUrl() ).fitCenter().centerCrop().into(pictureImageView);
        }
    }

    public void showAlbum()
    {
        TimbritDialog.showImagePicker(this);
    }

    public void save()
    {
        if (validate())
        {
            uploadImagesAndRegister();
        }
    }

    /**
     * If a picture was picked, uploads it first under a progress dialog with a maximum of 100,
     * then stores the returned id on the user. Otherwise it goes straight to registerFinish with a
     * plain loading dialog. Both branches hand their dialog to registerFinish, which closes it.
     */
    public void uploadImagesAndRegister()
    {
        if (pictureUri != null)
        {
            final MaterialDialog dialog = TimbritDialog.with(this).loadingProgress(
                    R.string.update_user_data,
                    R.string.upload_image,
                    100);
            dialog.show();
            ImageModel.uploadImageFromUri(
                    this,
                    pictureUri,
                    new FutureCallback<ImageModel>()
                    {
                        @Override public void onCompleted (Exception e, ImageModel result)
                        {
                            // An upload error or a null result stops here, so the user is not
                            // saved and the screen stays open.
                            if (e != null || result == null)
                            {
                                dialog.hide();
                                showError(R.string.error_user_register);
                                return;
                            }
                            user.setPictureId(result.getId().toString());
                            registerFinish(dialog);
                        }
                    },
                    new ProgressCallback() {
                        @Override public void onProgress (long downloaded, long total)
                        {
                            // The float casts avoid integer division, which would give 0 until the
                            // upload completes. Example: 250 of 1000 bytes gives 0.25, times 100
                            // is 25 percent.
                            float fPercent = (float) downloaded / (float) total;
                            fPercent *= 100;
                            int percent = (int) fPercent;
                            dialog.setProgress(percent);
                        }
                    });
        }
        else
        {
            MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.update_user_data);
            dialog.show();
            registerFinish(dialog);
        }
    }

    public void registerFinish(final MaterialDialog dialog)
    {
        User.Repository user_repository = LoopbackClient.getInstance().getModels().getUserRepository();
        // The user is given the repository before save is called on it.
        user.setRepository(user_repository);
        // Only the name is copied from the form; the location and picture id were already set on
        // the user by the pickers and the upload.
        user.setName(namedText.getText().toString());
        user.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                User.Repository user_repository = LoopbackClient.getInstance().getModels().getUserRepository();
                // The dialog is closed and the screen finished only once the current user has been
                // reloaded from the server.
                user_repository.findCurrentUser(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failed reload still closes the spinner but leaves the screen open with
                        // a connection error, even though the save itself succeeded.
                        dialog.dismiss();
                        showError(R.string.error_conex);
                    }
                });

            }

            @Override
            public void onError(Throwable t) {
                // A failed save hides the dialog and shows the generic error; the screen stays
                // open for another attempt.
                dialog.hide();
                showError(R.string.error_user_register);
            }
        });
    }

    /**
     * Only the name is required; all other fields may be left unchanged.
     */
    public boolean validate()
    {
        if (TextUtils.isEmpty(namedText.getText()))
        {
            showError(R.string.validation_name);
            return false;
        }

        return true;
    }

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Address, geopoint and details are set on the user whenever the map returns RESULT_OK.
        // The label changes only when a geopoint string came back.
        if(requestCode == MapsActivity.MAPS_REQUEST_CODE
                && resultCode == RESULT_OK)
        {
            String jsonGeopoint = data.getStringExtra(
                    "EXTRA_GEOPOINT");
            String address = data.getStringExtra(
                    "EXTRA_ADDRESS");
            String details = data.getStringExtra(
                    "EXTRA_ADDRESS_DETAILS");
            user.setAddress(address);
            user.setGeopoint(GeoPoint.fromJson(jsonGeopoint));
            user.setDetails(details);
            if(jsonGeopoint != null)
            {
                selectGeoPoint.setTextLabel(address);
            }
        }
        else if(TimbritDialog.shouldHandleImagePicker(
                requestCode, resultCode, data))
        {
            ArrayList<Uri> uris = TimbritDialog.onResultImagePicker(
                    this, requestCode, resultCode, data);

            // Only the first returned URI is used. It is previewed at once but uploaded only when
            // save runs.
            if(uris != null && uris.size() > 0)
            {
                pictureUri = uris.get(0);
                GlideApp.with(this).load(pictureUri).fitCenter().centerCrop().into(pictureImageView);
            }
        }
    }
}
