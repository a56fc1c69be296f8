/*
 * Builds and submits a service request from a form with these inputs: a description, date and time
 * options loaded from repositories sorted by "order ASC", a location picked on a map screen, and
 * up to six photos. A subcategory passed as JSON in the launching intent fills the labels and
 * seeds the request's category and subcategory ids. The professional button runs validate, which
 * first copies the fields into the request through bindData. Anonymous users are then asked to
 * register; otherwise photos upload one at a time by recursion in savePhoto, and saveRequest runs
 * after the last one. After a successful save, the actions dialog opens once the loading dialog
 * has closed.
 */
package com.pelmemex.timbrit.ui.solicitud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.Requestdate;
import com.pelmemex.timbrit.models.Requesttime;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.HelpComponent;
import com.pelmemex.timbrit.ui.components.MapsActivity;
import com.pelmemex.timbrit.ui.components.SelectOptionComponent;
import com.pelmemex.timbrit.ui.components.SelectOptionListComponent;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.login.RegisterUserActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.util.ArrayList;

public class SolicitudFormActivity extends TimbritActivity {
    /**
     * Upper bound on attached photos; showAlbum passes only the remaining room to the picker.
     */
    static final int MAX_IMAGES = 6;
    public static final String SUBCATEGORY_PARAM = "SUBCATEGORY_PARAM";
    public static final String CATEGORY_PARAM = "CATEGORY_PARAM";

    TextView rubroLabel;
    TextView subrubroLabel;

    Button selectProfessionalButton;

    /**
     * Built in onCreate and filled by bindData, the map result and the photo uploads; initRequest
     * treats a non-null id as already saved.
     */
    Request request;
    Subcategory subcategory;
    /**
     * Picked photo Uris backing photosAdapter, so every change here is followed by
     * notifyDataSetChanged; onActivityResult skips Uris already present.
     */
    ArrayList<Uri> images = new ArrayList<>();

    EditText desc;
    HelpComponent helpDesc;
    HelpComponent helpPhoto;

    SelectOptionListComponent<Requestdate> selectDate;
    SelectOptionListComponent<Requesttime> selectTime;
    SelectOptionComponent selectGeo;
    LinearLayout addressDescContainer;
    TextView addressDescTextView;

    RecyclerView photosRecyclerView;
    SolicitudPhotoViewAdapter photosAdapter;

    Menu currentMenu = null;
    /**
     * Mirrors whether the help components are shown; toggleHelp flips it, and the timer started in
     * onCreate hides help only while this is still true.
     */
    boolean helpVisible = true;

    /**
     * A null subcategory adds no extra, so the form opens with empty labels and no preset category
     * or subcategory ids.
     */
    public static Intent createIntent(Context context, Subcategory subcategory)
    {
        Intent intent = new Intent(context, SolicitudFormActivity.class);
        if (subcategory != null) {
            intent.putExtra(SolicitudFormActivity.SUBCATEGORY_PARAM, LoopbackClient.getInstance().getModels().getSubcategoryRepository().toJson(subcategory));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_form);

        selectProfessionalButton = (Button) findViewById(R.id.select_professional_button);
        selectProfessionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initRequest();
            }
        });
        desc = (EditText) findViewById(R.id.solicitud_desc);

        // Single-line input keeps newlines out of the description, while three display lines
        // without horizontal scrolling let long text wrap instead of scrolling sideways.
        desc.setSingleLine(true);
        desc.setLines(3);
        desc.setHorizontallyScrolling(false);

        // One filter is shared by the date and time lists, so both are sorted ascending by their
        // order field.
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getOrder().add("order ASC");

        selectDate = (SelectOptionListComponent<Requestdate>) findViewById(R.id.cotizacion_date);
        selectDate.setRepository(LoopbackClient.getInstance().getModels().getRequestdateRepository(), filter);

        selectTime = (SelectOptionListComponent<Requesttime>) findViewById(R.id.cotizacion_time);
        selectTime.setRepository(LoopbackClient.getInstance().getModels().getRequesttimeRepository(), filter);

        helpDesc = (HelpComponent) findViewById(R.id.help_desc);

        helpPhoto = (HelpComponent) findViewById(R.id.help_picture);

        selectGeo = (SelectOptionComponent) findViewById(R.id.cotizacion_geo);
        selectGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current location values are passed to the map screen.
                Intent intent = MapsActivity.createIntent(SolicitudFormActivity.this, request.getGeopoint(), request.getAddress(), request.getDetails());
                startActivityForResult(intent, MapsActivity.MAPS_REQUEST_CODE);
            }
        });

        photosRecyclerView = (RecyclerView) findViewById(R.id.solicitud_gallery_recyclerview);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        photosRecyclerView.setLayoutManager(layoutManager);

        photosRecyclerView.setHasFixedSize(true);
        photosRecyclerView.setNestedScrollingEnabled(false);

        photosAdapter = new SolicitudPhotoViewAdapter(this, images);
        photosRecyclerView.setAdapter(photosAdapter);

        rubroLabel = (TextView) findViewById(R.id.solicitud_rubro_label);
        subrubroLabel = (TextView) findViewById(R.id.solicitud_subrubro_label);

        addressDescContainer = (LinearLayout) findViewById(R.id.contizacion_address_desc_container);
        addressDescTextView = (TextView) findViewById(R.id.cotizacion_address_desc);
        // Stays hidden until the map screen returns a result in onActivityResult.
        addressDescContainer.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        if(extras==null) {
            subcategory = null;
        } else {
            if (extras.containsKey(SolicitudFormActivity.SUBCATEGORY_PARAM)) {
                // The serialized subcategory must carry its category, whose name fills the first
                // label.
                subcategory = LoopbackClient.getInstance().getModels().getSubcategoryRepository().fromJson(extras.getString(SUBCATEGORY_PARAM));
                rubroLabel.setText(subcategory.getCategory().getName());
                subrubroLabel.setText(subcategory.getName());
            }
        }
        // Datos iniciales de solicitud
        request = new Request();
        request.setRepository(LoopbackClient.getInstance().getModels().getRequestRepository());
        // Details and address start as empty strings, so validate rejects the form until the map
        // screen returns address details.
        request.setDetails("");
        request.setAddress("");
        // Both id lists start empty and get at most one entry each, taken from the launching
        // subcategory.
        request.setCategoryIds(new ArrayList<String>());
        request.setSubcategoryIds(new ArrayList<String>());
        if (subcategory != null) {
            request.getCategoryIds().add(subcategory.getCategoryId());
            request.getSubcategoryIds().add(subcategory.getId().toString());
        }

        // After 5000 ms the help is hidden if it is still visible; if the user has already hidden
        // it, nothing happens.
        Helpers.setTimeout( new Runnable() {
            @Override
            public void run() {
                if(helpVisible) {
                    toggleHelp();
                }
            }
        }, 5000);
    }

    /**
     * Checks run in a fixed order: validate (which shows its own error), then whether a user is
     * signed in, then save or the actions dialog. The action callbacks here are empty, so nothing
     * follows their outcome.
     */
    public void initRequest()
    {
        if(validate()) {
            if(User.getCurrent()!=null)
            {
                // A request without an id is saved; one that already has an id opens the actions
                // dialog, so pressing again does not send a second save.
                if(request.getId()==null) {
                    save();
                } else {
                    TimbritDialog.with(this).showRequestActions(request, new VoidCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    });
                }
            } else {
                // The positive answer opens registration; the negative one does nothing and leaves
                // the form as filled.
                TimbritDialog.with(this).confirm(R.string.confirm_register_title, R.string.confirm_register, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = RegisterUserActivity.createIntent(SolicitudFormActivity.this);
                        startActivity(intent);
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                });
            }
        }
    }

    /**
     * Relies on initRequest having checked User.getCurrent(). With photos, a progress dialog
     * scaled 0–100 tracks each upload in turn; without them, a plain loading dialog goes straight
     * to saveRequest.
     */
    private void save()
    {
        request.setUserId(User.getCurrent().getId().toString());

        if(images.size()>0) {
            final MaterialDialog dialog = TimbritDialog.with(this).loadingProgress(R.string.title_save_request, R.string.upload_image, 100);
            dialog.show();

            // Uploads start at the first photo; savePhoto chains the rest.
            savePhoto(dialog, 0);
        } else {
            final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.title_save_request);
            dialog.show();

            saveRequest(dialog);
        }
    }

    /**
     * index must be a valid position in images. Each completion either recurses with index + 1 or,
     * after the last photo, calls saveRequest, so uploads run one at a time in list order. With
     * three photos, indices 0, 1 and 2 upload, then the request is saved.
     */
    private void savePhoto(final MaterialDialog dialog, final int index)
    {
        Uri photo = images.get(index);

        // For the second of three photos the text ends in " 2/3".
        final String strImage = getResources().getString(R.string.upload_image) + " " + (index + 1) + "/" + images.size();
        // Dialog updates go through runOnUiThread so they run on the UI thread whatever thread
        // calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                dialog.setProgress(0);
                dialog.setContent(strImage);
            }
        });

        ImageModel.uploadImageFromUri(this, photo, new FutureCallback<ImageModel>() {
            @Override
            public void onCompleted(Exception e, ImageModel result) {
                // The id list is created on the first completion if the request has none.
                if(request.getImageIds() == null) {
                    request.setImageIds(new ArrayList<Object>());
                }
                // A completion without a result or id adds nothing, and the chain still continues.
                // The request can then be saved with fewer image ids than photos.
                if(result!=null && result.getId()!=null) {
                    request.getImageIds().add(result.getId());
                }
                if(index+1<images.size()) {
                    savePhoto(dialog, index + 1);
                } else {
                    saveRequest(dialog);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Percent of the current photo only: 512 of 2048 bytes gives 25.0, cast to 25. The
                // progress bar restarts at 0 for each photo.
                float fPercent = ((float)downloaded) / ((float) total) * 100;
                final int percent = (int) fPercent;

                Log.d("DEBUG", "onProgress: " + percent + "%");
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.setProgress(percent);
                    }
                });
            }
        });
    }

    /**
     * On success, the actions dialog is opened from the dismiss listener, so it appears only after
     * the loading dialog is gone. On error, the dialog closes and a connection error is shown; the
     * request keeps any image ids already added.
     */
    private void saveRequest( final MaterialDialog dialog)
    {
        dialog.setContent(R.string.save_request);

        final SolicitudFormActivity activity = this;

        request.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // The listener is set before dismiss() so that this dismissal triggers it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Helpers.setTimeout(new Runnable() {
                            @Override
                            public void run() {
                                TimbritDialog.with(activity).showRequestActions(request, new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                dialog.dismiss();
                TimbritDialog.with(activity).showError(R.string.error_conex);
            }
        });
    }

    /**
     * The description is always copied. Date and time ids are copied only when an item is
     * selected, so an earlier id stays in the request if nothing is selected now.
     */
    public void bindData()
    {
        request.setDesc(desc.getText().toString());

        if(selectDate.getSelectedItem()!=null) {
            request.setDateId(selectDate.getSelectedItem().getId());
        }
        if(selectTime.getSelectedItem()!=null) {
            request.setTimeId(selectTime.getSelectedItem().getId());
        }
    }

    /**
     * Only the first failing check shows its message. A description must have at least 10
     * characters, so "hola" (4) fails. The geopoint and details come only from the map result.
     */
    public boolean validate()
    {
        boolean isValid = false;
        bindData();
        // TextUtils.isEmpty also covers a null description.
        if(TextUtils.isEmpty(request.getDesc()) || request.getDesc().length()<10) {
            showError(R.string.validation_req_desc);
        } else if(request.getDateId()==null) {
            showError(R.string.validation_req_date);
        } else if(request.getTimeId()==null) {
            showError(R.string.validation_req_time);
        }  else if(request.getGeopoint() == null) {
            showError(R.string.validation_req_geo);
        }  else if(TextUtils.isEmpty(request.getDetails())) {
            showError(R.string.validation_req_details);
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void showError(int res) {
        TimbritDialog.with(this).showError(res);
    }

    /**
     * With 2 photos chosen the picker gets 6 - 2 = 4; with 6 chosen it gets 0.
     */
    public void showAlbum()
    {
        int maxImages = MAX_IMAGES - images.size();
        TimbritDialog.showImagePicker(this, maxImages);
    }

    /**
     * position indexes images. The photo is removed only on confirm, and the whole list is then
     * refreshed.
     */
    public void showDelete(final int position) {
        TimbritDialog.with(this).confirm(R.string.img_remove_title, R.string.img_remove_desc, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                images.remove(position);
                photosAdapter.notifyDataSetChanged();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a map result, the details text and its container are always shown. The selector label
        // changes only when a geopoint came back, yet all three request fields are overwritten
        // with whatever was returned.
        if(requestCode == MapsActivity.MAPS_REQUEST_CODE && resultCode == RESULT_OK) {
            String jsonGeopoint = data.getStringExtra("EXTRA_GEOPOINT");
            String address = data.getStringExtra("EXTRA_ADDRESS");
            String addressDetails = data.getStringExtra("EXTRA_ADDRESS_DETAILS");

            addressDescTextView.setText(addressDetails);
            addressDescContainer.setVisibility(View.VISIBLE);

            if(jsonGeopoint!=null) {
                selectGeo.setTextLabel(address);
            }
            request.setGeopoint(GeoPoint.fromJson(jsonGeopoint));
            request.setAddress(address);
            request.setDetails(addressDetails);
        } else {
            // Any other result goes to the image picker handling. Each returned Uri is added once,
            // using Uri equality, and the gallery refreshes only if something came back.
            if (TimbritDialog.shouldHandleImagePicker(requestCode, resultCode, data)) {
                ArrayList<Uri> uris = TimbritDialog.onResultImagePicker(this, requestCode, resultCode, data);
                if (uris!=null && uris.size()>0) {
                    for(Uri uri : uris) {
                        if(!images.contains(uri)) {
                            images.add(uri);
                        }
                    }
                    photosAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info, menu);
        // Keeps the inflated menu in currentMenu.
        currentMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // Only the help action is handled here; other items go to the parent class.
        if (item.getItemId() == R.id.action_help) {
            toggleHelp();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Flips the flag first, then shows or hides both help components together, so they always
     * share one state.
     */
    public void toggleHelp() {
        helpVisible = !helpVisible;
        if(helpVisible) {
            helpPhoto.setVisibility(View.VISIBLE);
            helpDesc.setVisibility(View.VISIBLE);
        } else {
            helpPhoto.setVisibility(View.GONE);
            helpDesc.setVisibility(View.GONE);
        }
    }
}
