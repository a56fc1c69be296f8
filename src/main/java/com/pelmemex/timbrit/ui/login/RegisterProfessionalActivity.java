/*
 * Screen for creating a professional account or editing an existing one, chosen by whether a
 * professional was passed in the launch intent. onCreate reads the extra first, which sets
 * editMode and, when editing, reloads the full record and fills the form through bindData;
 * initLayout then wires the views and uses editMode to switch the buttons and password behaviour.
 * Location, categories, timetables and images are picked in other screens or the image picker and
 * come back through onActivityResult, which writes them into the shared professional object.
 * Submitting runs validate, uploads the chosen cover and then the picture, and registerFinish
 * copies the text fields in, saves, and logs a newly created user in.
 */
package com.pelmemex.timbrit.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.services.EventService;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.MapsActivity;
import com.pelmemex.timbrit.ui.components.SelectOptionComponent;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.components.rubros.RubroSelectorActivity;
import com.pelmemex.timbrit.ui.components.timetables.TimetableActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import cz.msebera.android.httpclient.client.HttpResponseException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RegisterProfessionalActivity extends TimbritActivity {

    /**
     * Intent extra key whose value is the professional serialized to JSON by the professional
     * repository.
     */
    public static String EXTRA_PROFESSIONAL = "EXTRA_PROFESSIONAL";
    /**
     * Picker modes stored in albumMode before the image picker opens, so the result can be routed
     * to the cover or to the profile picture.
     */
    private static int ALBUM_MODE_BG = 1111;
    private static int ALBUM_MODE_PICTURE = 2222;

    SelectOptionComponent selectGeoPoint;
    SelectOptionComponent selectRubro;
    SelectOptionComponent selectTimetable;

    Button nextButton;
    Button btnLogout;

    CircleImageView pictureImageView;

    TextView emailText;
    TextView remailText;
    TextView passwordText;
    TextView nameText;
    TextView corpText;
    TextView phoneText;
    TextView decText;

    TextView radiousTextView;
    SeekBar radiousSeekBar;

    RelativeLayout bgContainer;
    LinearLayout bgHelpContainer;
    ImageView bgImageView;

    /**
     * Local images picked but not yet uploaded; null means no new image was chosen, so the upload
     * step for that slot is skipped.
     */
    Uri bgUri;
    Uri pictureUri;
    int albumMode;


    TextInputLayout inputReemail;
    View separatorReemail;

    /**
     * The one model instance every handler reads and writes; picker results and the seek bar
     * update it directly, and registerFinish saves it.
     */
    private Professional professional;
    private int REQUEST_BG_PHOTO = 555;
    /**
     * Set only in initExtras when an existing professional arrives; initLayout, validate and
     * registerFinish all branch on it.
     */
    Boolean editMode = false;

    /**
     * A null professional gives an intent with no extra, which opens the screen in creation mode.
     */
    public static Intent createIntent(Context context, Professional professional) {
        Intent intent = new Intent(context, RegisterProfessionalActivity.class);

        if (professional != null) {
            intent.putExtra(EXTRA_PROFESSIONAL, LoopbackClient.getInstance().getModels().getProfessionalRepository().toJson(professional));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_professional);

        // initExtras must run before initLayout, because initLayout reads editMode to decide the
        // logout button, button text and password field behaviour.
        initExtras(savedInstanceState);
        initLayout();
    }

    /**
     * Decides the mode: with no extra a new Professional with default timetables is made; with one
     * the screen switches to edit mode and reloads the record from the server.
     */
    private void initExtras(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey(EXTRA_PROFESSIONAL)) {
                professional = LoopbackClient.getInstance().getModels().getProfessionalRepository().fromJson(bundle.getString(EXTRA_PROFESSIONAL));
            }
        }

        if (professional == null) {
            professional = new Professional();

            // Timetables are pre-filled so validate, which rejects a null or empty timetable list,
            // passes for a user who never opens the timetable screen.
            professional.setTimetables(Timetable.createDefaultTimetables());
        } else {
            setTitle(R.string.professional_profile_title);
            editMode = true;


            // The filter asks for the cover, picture, categories and subcategories relations
            // because bindData and registerFinish read all four from the loaded object.
            BaseRepository.Filter filter = new BaseRepository.Filter();
            filter.getWhere().put("id", this.professional.getId());
            filter.getInclude().add("cover");
            filter.getInclude().add("picture");
            filter.getInclude().add("categories");
            filter.getInclude().add("subcategories");


            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.loading_data);
            dialog.show();
            LoopbackClient.getInstance().getModels().getProfessionalRepository().findOne(filter.toMap(), new ObjectCallback<Professional>() {
                @Override
                public void onSuccess(Professional object) {
                    // The reloaded object replaces the one parsed from the extra, so later edits
                    // and the save work on the full record.
                    RegisterProfessionalActivity.this.professional = object;
                    bindData();
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable t) {
                    // On failure the error is shown and the screen closes with it, so an unbound
                    // form is never saved over the profile.
                    dialog.dismiss();
                    TimbritDialog.with(RegisterProfessionalActivity.this).showError(R.string.error_conex)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                }
            });
        }
    }

    /**
     * Fills the form from the loaded professional in edit mode; it relies on the views already
     * found by initLayout.
     */
    private void bindData() {
        emailText.setText(professional.getEmail());
        // The email cannot be changed while editing, and the confirm-email field is hidden because
        // validate skips that check in edit mode.
        emailText.setEnabled(false);
        inputReemail.setVisibility(View.GONE);
        separatorReemail.setVisibility(View.GONE);

        nameText.setText(professional.getName());
        corpText.setText(professional.getBusiness());
        phoneText.setText(professional.getPhone());
        decText.setText(professional.getDesc());

        selectGeoPoint.setTextLabel(professional.getAddress());

        ArrayList<String> cats = new ArrayList<String>();
        for (Category category : professional.getCategories()) {
            cats.add(category.getName());
        }
        // Category names are shown joined by commas, for example a list of Plumbing and Gas gives
        // "Plumbing,Gas".
        selectRubro.setTextLabel(TextUtils.join(",", cats.toArray()));

        if (professional.getPicture() != null) {
            GlideApp.with(this)
                    .load(professional.getPicture().getsUrl())
                    .fitCenter()
                    .centerCrop()
                    .dontAnimate()
                    .into(pictureImageView);
        }

        if (professional.getCover() != null) {
            GlideApp.with(this)
                    .load(professional.getCover().getsUrl())
                    .fitCenter()
                    .centerCrop()
                    .dontAnimate()
                    .into(bgImageView);

            // The help overlay over the cover area is hidden once a cover image is shown, as
            // onActivityResult also does after a new cover is picked.
            bgHelpContainer.setVisibility(View.GONE);
        }

        // Setting the progress fires the seek bar listener when the value changes, which updates
        // the km label and writes the range back into the professional.
        radiousSeekBar.setProgress(professional.getRange());
    }

    private void initLayout() {
        emailText = findViewById(R.id.register_user_email);
        remailText = findViewById(R.id.register_user_remail);
        passwordText = findViewById(R.id.register_user_password);
        nameText = findViewById(R.id.register_user_name);

        separatorReemail = findViewById(R.id.separator_reemail);
        inputReemail = findViewById(R.id.input_reemail);

        corpText = findViewById(R.id.register_user_corp);
        phoneText = findViewById(R.id.register_user_phone);
        decText = findViewById(R.id.register_user_desc);

        nextButton = findViewById(R.id.select_professional_button);
        // The same button serves as register in creation mode and, with its text changed below, as
        // save in edit mode.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });


        bgContainer = (RelativeLayout) findViewById(R.id.professional_bg_container);
        bgHelpContainer = findViewById(R.id.professional_bg_container_help);
        bgImageView = findViewById(R.id.professional_bg);
        pictureImageView = findViewById(R.id.professional_picture);

        bgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbum(ALBUM_MODE_BG);
            }
        });

        pictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbum(ALBUM_MODE_PICTURE);
            }
        });

        selectGeoPoint = findViewById(R.id.register_select_geo);
        // Kept as a final local so the anonymous listeners below can start activities for result
        // on this screen.
        final RegisterProfessionalActivity activity = this;
        selectGeoPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The map screen opens at the current geopoint and address, and its result is
                // handled in onActivityResult under MAPS_REQUEST_CODE.
                Intent intent = MapsActivity.createIntent(activity, professional.getGeopoint(), professional.getAddress());
                activity.startActivityForResult(intent, MapsActivity.MAPS_REQUEST_CODE);
            }
        });


        selectRubro = findViewById(R.id.register_select_rubro);
        selectRubro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current categories and subcategories are passed in so the selector can start
                // with them already chosen.
                Intent intent = RubroSelectorActivity.createIntent(activity, professional.getCategories(), professional.getSubcategories());


                activity.startActivityForResult(intent, RubroSelectorActivity.RUBRO_REQUEST_CODE);

            }
        });

        selectTimetable = findViewById(R.id.register_select_timetable);
        selectTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = TimetableActivity.createIntent(activity, professional.getTimetables());

                activity.startActivityForResult(intent, TimetableActivity.TIMETABLE_REQUEST_CODE);

            }
        });


        radiousSeekBar = (SeekBar) findViewById(R.id.register_distance_seek);
        radiousTextView = (TextView) findViewById(R.id.register_distance_rad);

        radiousSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the slider, for example progress 15 shows "15 km", and the
                // model range is kept in step on every change.
                radiousTextView.setText(String.format("%d km", progress));

                professional.setRange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        btnLogout = findViewById(R.id.logout_session);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes whether the logout call succeeds or fails.
                LoopbackClient.getInstance().getModels().getProfessionalRepository().logout(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onError(Throwable t) {
                        finish();
                    }
                });
            }
        });


        if (this.editMode) {
            btnLogout.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.action_save);
            // In edit mode the password field cannot take focus; tapping it opens the
            // change-password dialog for this professional instead.
            passwordText.setFocusable(false);
            passwordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimbritDialog.with(activity).showChangePassword(professional);
                }
            });
        } else {
            btnLogout.setVisibility(View.GONE);
        }
    }

    /**
     * The mode is stored first because the picker's answer comes back later in onActivityResult,
     * which reads albumMode to pick the target image.
     */
    public void showAlbum(int mode) {
        albumMode = mode;
        TimbritDialog.showImagePicker(this);
    }

    /**
     * Nothing is uploaded or saved unless every check in validate passes.
     */
    public void register() {
        if (validate()) {
            uploadImagesAndRegister();
        }
    }

    /**
     * Picks one of three paths: cover then maybe picture, picture only, or no uploads; each path
     * ends in registerFinish with the same dialog, which registerFinish dismisses.
     */
    public void uploadImagesAndRegister() {
        if (bgUri != null) {
            final MaterialDialog dialog = TimbritDialog.with(this).loadingProgress(R.string.register_pro_title , R.string.upload_image1 , 100);
            dialog.show();
            ImageModel.uploadImageFromUri(this, bgUri, new FutureCallback<ImageModel>() {
                @Override
                public void onCompleted(Exception e, ImageModel result) {

                    // A null result leaves the cover id unchanged and the flow still continues to
                    // the picture upload or the save.
                    if (result != null) {
                        professional.setCoverId(result.getId().toString());
                    }


                    if (pictureUri != null) {
                        // The progress bar is reset to zero so the picture upload starts from an
                        // empty bar in the same dialog.
                        dialog.setProgress(0);
                        dialog.setContent(R.string.upload_image2);
                        uploadPicture(dialog);
                    } else {
                        dialog.setContent(R.string.registering_professional);
                        registerFinish(dialog);
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // Progress is a whole percent of bytes sent, for example 512 of 2048 gives
                    // 0.25 times 100, which is 25.
                    float fPercent = ((float)downloaded/total) * 100;
                    int percent = (int) fPercent;

                    dialog.setProgress(percent);
                }
            });
        } else if (pictureUri != null) {
            final MaterialDialog dialog = TimbritDialog.with(this).loadingProgress(R.string.register_pro_title , R.string.upload_image2 , 100);
            dialog.show();
            uploadPicture(dialog);
        } else {
            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.registering_professional);
            dialog.show();
            registerFinish(dialog);
        }
    }

    /**
     * Uploads the chosen picture, stores its id on the professional when the upload returns a
     * result, and then always moves on to registerFinish.
     */
    public void uploadPicture(final MaterialDialog dialog) {
        ImageModel.uploadImageFromUri(this, pictureUri, new FutureCallback<ImageModel>() {
            @Override
            public void onCompleted(Exception e, ImageModel result) {
                if (result != null) {
                    professional.setPictureId(result.getId().toString());
                }

                dialog.setContent(R.string.registering_professional);
                registerFinish(dialog);
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                float fPercent = ((float)downloaded/total) * 100;
                int percent = (int) fPercent;

                dialog.setProgress(percent);
            }
        });
    }

    /**
     * Copies the form into the professional, swaps the category and subcategory objects for id
     * lists, and saves; the dialog passed in is dismissed on every outcome.
     */
    public void registerFinish(final MaterialDialog dialog) {

        final Professional.Repository repository = LoopbackClient.getInstance().getModels().getProfessionalRepository();

        // The repository is attached before save so the model knows where to send itself.
        professional.setRepository(repository);
        professional.setName(nameText.getText().toString());
        professional.setEmail(emailText.getText().toString());
        professional.setPassword(passwordText.getText().toString());
        professional.setPhone(phoneText.getText().toString());
        professional.setRange(radiousSeekBar.getProgress());

        // When editing, an empty password field is stored as null rather than as an empty string,
        // so the change-password dialog stays the only way to set a new one.
        if (editMode && TextUtils.isEmpty(passwordText.getText())) {
            professional.setPassword(null);
        }

        professional.setBusiness(corpText.getText().toString());
        professional.setDesc(decText.getText().toString());

        ArrayList<String> categoryIds = new ArrayList<String>();
        ArrayList<String> subcategoryIds = new ArrayList<String>();

        // The object lists are kept in finals so they can be put back on the professional if the
        // save or the login fails.
        final List<Category> categories = professional.getCategories();
        final List<Subcategory> subcategories = professional.getSubcategories();

        for (Category category : categories) {
            categoryIds.add(category.getId().toString());
        }

        for (Subcategory subcategory : subcategories) {
            subcategoryIds.add(subcategory.getId().toString());
        }

        // The relation objects are cleared and only the id lists are set before saving.
        professional.setCategories(null);
        professional.setSubcategories(null);
        professional.setCategoryIds(categoryIds);
        professional.setSubcategoryIds(subcategoryIds);

        professional.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // Editing ends right after a successful save; a new account is tracked and then
                // logged in with the email and password just saved.
                if (editMode) {
                    dialog.dismiss();
                    finish();
                } else {
                    EventService.trackRegisterProfessional(dialog.getContext(), professional);
                    repository.loginUser(professional.getEmail(), professional.getPassword(), new UserRepository.LoginCallback<Professional>() {
                        @Override
                        public void onSuccess(AccessToken token, Professional currentUser) {
                            // The screen is finished from the dismiss listener so it closes only
                            // after the dialog has gone.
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
                            // The category objects are restored so that validate, which checks
                            // getCategories, passes again if the user retries.
                            professional.setCategories(categories);
                            professional.setSubcategories(subcategories);

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showError(R.string.error_user_register);
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                }
            }


            @Override
            public void onError(final Throwable t) {

                // Restoring the lists keeps the selected categories shown and valid for another
                // attempt after a failed save.
                professional.setCategories(categories);
                professional.setSubcategories(subcategories);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // An HTTP 422 answer is shown as the email-already-exists message; any
                        // other status or non-HTTP error shows the general registration error.
                        if( t instanceof HttpResponseException) {
                            if( ((HttpResponseException)t).getStatusCode() == 422){
                                showError(R.string.error_email_exist);
                            } else {
                                showError(R.string.error_user_register);
                            }

                        } else {
                            showError(R.string.error_user_register);
                        }
                    }
                });
                dialog.dismiss();
            }
        });

    }

    /**
     * Checks run in order and only the first failure is shown; for example a five-character
     * password on a new account reports the password message even when the name is empty.
     */
    public boolean validate() {

        if (!Helpers.isValidEmail(emailText.getText())) {
            showError(R.string.validation_email);
        } else if (!emailText.getText().toString().equals(remailText.getText().toString()) && !editMode) {
            showError(R.string.validation_remail);
        } else if (passwordText.getText().length() < 6 && !editMode) {
            showError(R.string.validation_password);
        } else if (TextUtils.isEmpty(nameText.getText())) {
            showError(R.string.validation_name);
        } else if (professional.getCategories() == null || professional.getCategories().size() <= 0) {
            showError(R.string.validation_rubros);
        } else if (professional.getTimetables() == null || professional.getTimetables().size() <= 0) {
            showError(R.string.validation_timetable);
        } else if (professional.getGeopoint() == null) {
            showError(R.string.validation_geo);
        } else {
            return true;
        }
        return false;
    }


    @Override
    public void showError(int res) {
        TimbritDialog.with(this).getBuilder().title(R.string.error_title)
                .titleGravity(GravityEnum.START).contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close).content(res).iconRes(R.drawable.ic_error_outline)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch handles only an OK result for its own request code; a cancelled picker
        // leaves the professional unchanged.
        if (requestCode == MapsActivity.MAPS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String jsonGeopoint = data.getStringExtra("EXTRA_GEOPOINT");
            String address = data.getStringExtra("EXTRA_ADDRESS");

            professional.setAddress(address);
            // The address and geopoint are stored before the label is set, and the label is
            // updated only when a geopoint string came back.
            professional.setGeopoint(GeoPoint.fromJson(jsonGeopoint));

            if (jsonGeopoint != null) {
                selectGeoPoint.setTextLabel(address);
            }
        } else if (requestCode == RubroSelectorActivity.RUBRO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            String jsonCategories = data.getStringExtra(RubroSelectorActivity.EXTRA_CATEGORIES);
            String jsonSubcategories = data.getStringExtra(RubroSelectorActivity.EXTRA_SUBCATEGORIES);

            // Each list is replaced only when its extra is present, so a missing subcategory extra
            // keeps the old subcategories.
            if (jsonCategories != null) {
                professional.setCategories(LoopbackClient.getInstance().getModels().getCategoryRepository().fromJsonList(jsonCategories));
            }

            if (jsonSubcategories != null) {
                professional.setSubcategories(LoopbackClient.getInstance().getModels().getSubcategoryRepository().fromJsonList(jsonSubcategories));
            }

            // The label is rebuilt from the categories now on the model, matching the comma-joined
            // format used in bindData.
            ArrayList<String> cats = new ArrayList<String>();
            for (Category category : professional.getCategories()) {
                cats.add(category.getName());
            }

            selectRubro.setTextLabel(TextUtils.join(",", cats.toArray()));
        } else if (requestCode == TimetableActivity.TIMETABLE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String jsonTimetables = data.getStringExtra(TimetableActivity.EXTRA_TIMETABLES);

            if (jsonTimetables != null) {
                professional.setTimetables(LoopbackClient.getInstance().getModels().getTimetableRepository().fromJsonList(jsonTimetables));
            }
        } else if (TimbritDialog.shouldHandleImagePicker(requestCode, resultCode, data)) {
            ArrayList<Uri> uris = TimbritDialog.onResultImagePicker(this, requestCode, resultCode, data);
            if (uris != null && uris.size() > 0) {
                // Only the first returned image is used, and albumMode set in showAlbum decides
                // whether it becomes the cover or the picture.
                if (albumMode == ALBUM_MODE_BG) {
                    // The chosen cover is only shown here; it is uploaded later, when the user
                    // submits, by uploadImagesAndRegister.
                    bgUri = uris.get(0);

                    GlideApp.with(this)
                            .load(bgUri)
                            .fitCenter()
                            .centerCrop()
                            .dontAnimate()
                            .into(bgImageView);

                    bgHelpContainer.setVisibility(View.GONE);
                } else if (albumMode == ALBUM_MODE_PICTURE) {
                    pictureUri = uris.get(0);

                    GlideApp.with(this)
                            .load(pictureUri)
                            .fitCenter()
                            .centerCrop()
                            .dontAnimate()
                            .into(pictureImageView);
                }
            }
        }
    }
}
