/*
 * Builds the app's dialogs and popups on top of one MaterialDialog.Builder that with() preloads
 * with a shared light theme, centred orange title and button selectors. Each instance method adds
 * its own title, content or custom layout to that builder and shows the result, so settings pile
 * up and a fresh instance from with() is needed for every dialog. Many buttons set a dismiss
 * listener and then dismiss, so the next step (a network save, timbrar, or a jump to MainActivity)
 * runs only once the dialog has closed. The static helpers cover the country picker, the camera or
 * gallery image picker with its result parsing, and a timed in-app notification popup.
 */
package com.pelmemex.timbrit.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.RequestEvent;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.lib.imagepicker.ImagePicker;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.Country;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Rating;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.EventService;
import com.pelmemex.timbrit.ui.listing.ProfessionalListingActivity;
import com.pelmemex.timbrit.ui.login.LoginUserActivity;
import com.pelmemex.timbrit.ui.login.RegisterProfessionalActivity;
import com.pelmemex.timbrit.ui.login.RegisterUserActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;
import com.sangcomz.fishbun.define.Define;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Builder for all application dialogs
 */

public class TimbritDialog{

    /**
     * Taken from the builder in the constructor; timbrar uses it to open its own dialogs and to
     * start MainActivity after this instance's dialog may already be gone.
     */
    private Context context;

    /**
     * Shared, mutable builder: each show method writes into it, so a second call on the same
     * instance inherits the first call's title, buttons and listeners.
     */
    MaterialDialog.Builder builder;

    public MaterialDialog.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(MaterialDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * Wraps an existing builder as is, without the shared styling that with() applies.
     */
    public TimbritDialog(MaterialDialog.Builder b){
        builder=b;
        context=b.getContext();
    }

    /**
     * Usual entry point: a new builder with the common look; the Roboto-Light typeface is used for
     * both the medium and the regular font slots.
     */
    public static TimbritDialog with(Context ctx){
        return new TimbritDialog(new MaterialDialog.Builder(ctx)
                .theme(Theme.LIGHT)
                .typeface("Roboto-Light.ttf", "Roboto-Light.ttf")
                .titleColorRes(R.color.colorOrange)
                .titleGravity(GravityEnum.CENTER)
                .buttonsGravity(GravityEnum.CENTER)
                .btnStackedGravity(GravityEnum.CENTER)
                .negativeColorRes(R.color.colorWhite)
                .positiveColorRes(R.color.colorWhite)
                .neutralColorRes(R.color.colorWhite)
                .btnSelector(R.drawable.dialog_selector_ok, DialogAction.POSITIVE)
                .btnSelector(R.drawable.dialog_selector_cancel, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.dialog_selector_cancel, DialogAction.NEUTRAL)
                );
    }

    /**
     * Two-button dialog; each callback runs only for its own button, and dismissing by other means
     * runs neither.
     */
    public MaterialDialog confirm(int title, int content, int ok, int cancel,
                                  MaterialDialog.SingleButtonCallback positive,
                                  MaterialDialog.SingleButtonCallback negative){
        return builder.title(title)
                .content(content)
                .positiveText(ok)
                .negativeText(cancel)
                .onPositive(positive)
                .onNegative(negative)
                .show();
    }

    /**
     * Same as the full confirm, with the app's default OK and cancel labels.
     */
    public MaterialDialog confirm(int title, int content,
                                  MaterialDialog.SingleButtonCallback positive,
                                  MaterialDialog.SingleButtonCallback negative){
        return confirm(title, content, R.string.confirm_ok, R.string.confirm_cancel, positive, negative);
    }

    /**
     * Indeterminate spinner with a fixed "please wait" text; the caller must dismiss the returned
     * dialog.
     */
    public MaterialDialog loading(int title){
        return builder.title(title)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
    }

    /**
     * Determinate bar with limit as its maximum; the caller advances it on the returned dialog.
     */
    public MaterialDialog loadingProgress(int title, int content, int limit){
        return builder.title(title)
                .content(content)
                .progress(false, limit)
                .show();
    }

    public MaterialDialog loading(String title){
        return builder.title(title)
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
    }

    /**
     * Error text beside an icon, with a single neutral close button; the title is start-aligned
     * and overrides the centred default from with().
     */
    public MaterialDialog showError(int res){
        return  builder.title(R.string.error_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    public MaterialDialog showError(String res){
        return builder.title(R.string.error_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    /**
     * Same layout and icon as showError, only the title differs.
     */
    public MaterialDialog showInfo(String res){
        return builder.title(R.string.info_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    public MaterialDialog showInfo(int res){
        return builder.title(R.string.info_title)
                .titleGravity(GravityEnum.START)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.action_close)
                .content(res)
                .iconRes(R.drawable.ic_error_outline)
                .show();
    }

    /**
     * Custom-layout chooser: close, register as user, register as professional, or log in. build()
     * comes before show() so the listeners can be attached to the inflated views first.
     */
    public MaterialDialog showUsertypeChoice(){
        final MaterialDialog dialog = builder.customView(R.layout.dialog_select_user_type, false).build();
        ImageButton userCTA =(ImageButton) dialog.findViewById(R.id.dialog_reg_user_cta);
        ImageButton proCTA = (ImageButton)dialog.findViewById(R.id.dialog_reg_pro_cta);
        ImageButton closeCTA =(ImageButton) dialog.findViewById(R.id.cta_close);
        Button loginCTA =(Button) dialog.findViewById(R.id.dialog_login_action);

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        userCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action dismisses first and then starts its screen with the dialog's own
                // context.
                dialog.dismiss();
                Context ctx = dialog.getContext();
                Intent intent = RegisterUserActivity.createIntent(ctx);
                ctx.startActivity(intent);
            }
        });

        proCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Context ctx = dialog.getContext();
                // A null second argument opens professional registration with no prefilled data.
                Intent intent = RegisterProfessionalActivity.createIntent(ctx, null);
                ctx.startActivity(intent);
            }
        });

        loginCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Context ctx = dialog.getContext();
                Intent intent = LoginUserActivity.createIntent(ctx);
                ctx.startActivity(intent);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Lets the user either send the request to every professional at once (timbrar) or pick one
     * from the professional listing.
     */
    public MaterialDialog showRequestActions(final Request request, final VoidCallback callback){
        final MaterialDialog dialog = builder.customView(R.layout.dialog_request_mode, false).build();
        ImageButton timbrarCTA = (ImageButton) dialog.findViewById(R.id.dialog_action_timbrar);
        ImageButton proCTA = (ImageButton) dialog.findViewById(R.id.dialog_action_pro);
        ImageButton closeCTA = (ImageButton) dialog.findViewById(R.id.cta_close);

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        timbrarCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the listener before dismissing means timbrar starts only after this
                // dialog has closed, so its loading dialog does not stack on top of this one; the
                // close button leaves no listener and does nothing else.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        timbrar(request, callback);
                    }
                });
                dialog.dismiss();
            }
        });

        proCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Context ctx = dialog.getContext();
                // The request is handed to the listing screen, which takes over from here.
                Intent intent = ProfessionalListingActivity.createIntent(ctx, request);
                ctx.startActivity(intent);
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Accept or reject a budget: the matching callback hears the result of saving the new status.
     */
    public MaterialDialog showBudgetActions(final Budget budget, final VoidCallback acceptCallback, final VoidCallback rejectCallback){
        final MaterialDialog dialog = builder.customView(R.layout.dialog_budget_actions, false).build();
        ImageButton acceptCTA = (ImageButton) dialog.findViewById(R.id.dialog_action_accept);
        ImageButton rejectCTA = (ImageButton) dialog.findViewById(R.id.dialog_action_reject);
        ImageButton closeCTA = (ImageButton) dialog.findViewById(R.id.cta_close);

        // The repository must be attached before save() can reach the server; it is done here once
        // for both buttons.
        budget.setRepository(LoopbackClient.getInstance().getModels().getBugdetRepository());

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        acceptCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Status is set only inside the dismiss listener, so closing with the X
                        // leaves the budget unchanged.
                        budget.setStatus(Budget.Status.accepted.toString());
                        budget.save(acceptCallback);
                    }
                });
                dialog.dismiss();
            }
        });

        rejectCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        budget.setStatus(Budget.Status.rejected.toString());
                        budget.save(rejectCallback);
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Sends the request to every professional through the professional repository. On success it
     * tracks the event, then chains three steps: the loading dialog closes, an info dialog opens,
     * and when that closes MainActivity starts over a cleared task. A failure goes to
     * callback.onError; success goes through navigation, and the callback is not told.
     */
    public void timbrar(final Request request, final VoidCallback callback){
        // A separate TimbritDialog is used so this spinner does not share the caller's builder
        // settings.
        final MaterialDialog materialDialog = TimbritDialog.with(context).loading(R.string.sending_requests);
        materialDialog.show();
        LoopbackClient.getInstance().getModels().getProfessionalRepository().request(request, new ObjectCallback<Professional.Repository.RequestResult>() {
            @Override
            public void onSuccess(Professional.Repository.RequestResult requestResult) {
                EventService.trackTimbrarTodos(context, User.getCurrent());
                materialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Opened from the spinner's dismiss listener so the two dialogs never
                        // overlap.
                        MaterialDialog finalDialog = TimbritDialog.with(context).showInfo(R.string.requests_sended);
                        finalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                Intent i = new Intent(context, MainActivity.class);
                                // NEW_TASK plus CLEAR_TASK drop the current back stack, so
                                // MainActivity becomes the only screen.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // Posted sticky before the activity starts: EventBus keeps the
                                // last sticky event, so MainActivity can still receive the request
                                // when it registers later.
                                EventBus.getDefault().postSticky(new RequestEvent(request));
                                context.startActivity(i);
                            }
                        });
                        finalDialog.show();
                    }
                });
                materialDialog.dismiss();
            }

            @Override
            public void onError(Throwable throwable) {
               // The spinner closes and the failure is forwarded. The caller decides how to
               // report it.
               materialDialog.dismiss();
               // The caller's error handler runs after the spinner has been closed.
               callback.onError(throwable);
            }
        });
    }


    /**
     * Shown after a request is sent: continue just closes, request-all runs timbrar, and no-more
     * returns to MainActivity carrying the request.
     */
    public MaterialDialog showRequestSended(final Request request, final VoidCallback callback) {
        final MaterialDialog dialog = builder.customView(R.layout.dialog_request_choice, false).build();
        AppCompatButton requestAllCTA = (AppCompatButton) dialog.findViewById(R.id.cta_request_all);
        final AppCompatButton continueCTA = (AppCompatButton) dialog.findViewById(R.id.cta_request_continue);
        final AppCompatButton nomoreCTA = (AppCompatButton) dialog.findViewById(R.id.cta_request_no_more);

        continueCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain dismiss with no listener, so the user stays on the current screen.
                dialog.dismiss();
            }
        });

        requestAllCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Same path as the timbrar button in showRequestActions, including its
                        // success navigation.
                        timbrar(request, callback);
                    }
                });
                dialog.dismiss();
            }
        });

        nomoreCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The button's context is used to start the activity; the flags clear the
                        // task just as timbrar does.
                        Intent i = new Intent(nomoreCTA.getContext(), MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        //Post sticky passing the selected request
                        EventBus.getDefault().postSticky(new RequestEvent(request));
                        nomoreCTA.getContext().startActivity(i);
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Collects three star ratings and a comment, then saves them as a Rating tied to the request,
     * its budget and the current user. The request must carry a loaded budget, because the
     * professional id is read from it.
     */
    public MaterialDialog showRatingDialog(final Request request, final VoidCallback callback){
        final MaterialDialog dialog = builder.customView(R.layout.dialog_rating, false).build();
        final RatingBar qualityRating = (RatingBar) dialog.findViewById(R.id.rating_quality);
        final RatingBar attentionRating = (RatingBar)dialog.findViewById(R.id.rating_attention);
        final RatingBar priceRating= (RatingBar) dialog.findViewById(R.id.rating_price);
        final AppCompatButton ratingCTA = (AppCompatButton) dialog.findViewById(R.id.rating_action);
        final EditText commentsEdit = (EditText) dialog.findViewById(R.id.comments);
        // Closing with this button dismisses without a listener, so no rating is saved.
        ImageButton closeCTA = (ImageButton) dialog.findViewById(R.id.cta_close);

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ratingCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        // The values are read only when the dismiss listener runs; the views keep
                        // their state after the dialog closes, so the user's input is still there.
                        Rating rating = new Rating();
                        rating.setRepository(LoopbackClient.getInstance().getModels().getRatingRepository());
                        // Needs request.getBudget() to be non-null, and a current user to be
                        // logged in for the next line.
                        rating.setProfessionalId(request.getBudget().getProfessionalId());
                        rating.setUserId(User.getCurrent().getId());
                        rating.setBudgetId(request.getBudgetId());
                        rating.setQuality(qualityRating.getRating());
                        rating.setAttention(attentionRating.getRating());
                        rating.setPrice(priceRating.getRating());
                        rating.setRequestId(request.getId());
                        rating.setComments(commentsEdit.getText().toString());
                        // The callback gets the result of the save; the dialog is already closed
                        // by then.
                        rating.save(callback);
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Password change for the given user, saved through the repository that matches its type.
     */
    public MaterialDialog showChangePassword(final User user){
        final MaterialDialog dialog = builder.customView(R.layout.dialog_password, false).build();
        Button changeCTA = (Button) dialog.findViewById(R.id.save_buttom);
        ImageButton closeCTA =(ImageButton) dialog.findViewById(R.id.cta_close);
        final TextView passwordText = (TextView) dialog.findViewById(R.id.register_user_password);
        final TextView repasswordText = (TextView) dialog.findViewById(R.id.register_user_repassword);

        // A Professional goes through the professional repository and any other User through the
        // user repository, so the save reaches the matching model.
        if(user instanceof Professional){
            user.setRepository(LoopbackClient.getInstance().getModels().getProfessionalRepository());
        }else{
            user.setRepository(LoopbackClient.getInstance().getModels().getUserRepository());
        }

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        changeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects an empty password or one shorter than six characters; for example
                // "abc12" (five characters) shows the validation error and the dialog stays open.
                if(TextUtils.isEmpty(passwordText.getText()) || passwordText.getText().length() < 6){
                    TimbritDialog.with(dialog.getContext()).showError(R.string.validation_password);
                    return;
                }

                // Both fields are compared as strings; on a mismatch nothing is saved.
                if(!passwordText.getText().toString().equals(repasswordText.getText().toString())){
                    TimbritDialog.with(dialog.getContext()).showError(R.string.validation_repassword);
                    return;
                }

                user.setPassword(passwordText.getText().toString());
                // The dialog closes only on success, and the confirmation opens after that close.
                // On failure the dialog stays open with the input intact, and a generic error is
                // shown over it.
                user.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                TimbritDialog.with(dialog.getContext()).showInfo(R.string.password_changed);
                            }
                        });
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable t) {
                        TimbritDialog.with(dialog.getContext()).showError(R.string.error_unknow);
                    }
                });
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Asks for an email and sends a reset through the user repository, then through the
     * professional repository if the first one fails.
     */
    public MaterialDialog showRecoverPassword(){
        final  MaterialDialog dialog = builder.customView(R.layout.dialog_reset_password, false).build();
        Button changeCTA = (Button) dialog.findViewById(R.id.save_buttom);
        ImageButton closeCTA =(ImageButton) dialog.findViewById(R.id.cta_close);
        final TextView emailText = (TextView) dialog.findViewById(R.id.login_user_email);

        closeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        changeCTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Helpers.isValidEmail decides the format; an invalid address stops here with no
                // network call.
                if(!Helpers.isValidEmail(emailText.getText())){
                    TimbritDialog.with(dialog.getContext()).showError(R.string.validation_email);
                    return;
                }
                // Try a regular user first, then fall back to a professional account
                LoopbackClient.getInstance().getModels().getUserRepository().reset(emailText.getText().toString(), new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // The info dialog comes from a new TimbritDialog, so it stays visible
                        // after this dialog is dismissed.
                        TimbritDialog.with(dialog.getContext()).showInfo(R.string.change_password_steps);
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Runs only after the user reset has failed, with the same email text.
                        LoopbackClient.getInstance().getModels().getProfessionalRepository().reset(emailText.getText().toString(), new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                TimbritDialog.with(dialog.getContext()).showInfo(R.string.change_password_steps);
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable t) {

                                // Reached only when both resets fail; the dialog stays open so the
                                // email can be corrected.
                                TimbritDialog.with(dialog.getContext()).showError(R.string.email_not_exist);
                            }
                        });
                    }
                });
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Single-choice list of countries; the chosen Country, found by its position in countryList,
     * goes to callback.onSuccess.
     */
    public static void showCountries(Context context, final List<Country> countryList, final ObjectCallback<Country> callback){
        TimbritDialog.with(context).builder.title(R.string.title_countries)
                .btnSelector(R.drawable.dialog_selector_ok, DialogAction.NEUTRAL)
                .canceledOnTouchOutside(false)
                .neutralText("Aceptar")
                .positiveText("")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    // Only the neutral button is labelled, so its click is forwarded as a positive
                    // one to make the library call the single-choice callback.
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Forward the neutral click as a positive one so the single choice gets delivered
                        dialog.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                    }
                })
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice(){
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text){
                        // which is negative when nothing is selected; then the callback is not
                        // called.
                        if(which >= 0){
                            callback.onSuccess(countryList.get(which));
                        }
                        // Returning true accepts the selection so the dialog can proceed.
                        return true;
                    }
                })
                .items(countryList)
                .show();
    }


    /**
     * Starts with no preselected images.
     */
    public static void showImagePicker(Context context, final int maxCount){
        showImagePicker(context, new ArrayList<Uri>(), maxCount);
    }

    public static void showImagePicker(Context context){
        showImagePicker(context, new ArrayList<Uri>());
    }

    /**
     * Defaults to picking at most one image.
     */
    public static void showImagePicker(final Context context, final ArrayList<Uri> images){
        showImagePicker(context, images, 1);
    }

    /**
     * Offers camera or gallery in a two-item list. The chosen picker starts from the Activity, and
     * its result comes back through onActivityResult, where shouldHandleImagePicker and
     * onResultImagePicker read it.
     */
    public static void showImagePicker(final Context context, final ArrayList<Uri> images, final int maxCount){
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                // Both pickers need an Activity; with any other context a tap does nothing and the
                // list stays open.
                if(context instanceof Activity){
                    // Index 0 is the camera item, because it is added to the adapter first below.
                    if(index == 0){
                        ImagePicker.pickImageCameraOnly((Activity) context);
                    }else{
                        FishBun.with((Activity) context)
                                .setImageAdapter(new GlideAdapter())
                                .setMaxCount(maxCount)
                                .setSelectedImages(images)
                                .setIsUseDetailView(false)
                                .setHomeAsUpIndicatorDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_black_24dp))
                                .setOkButtonDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_black_24dp))
                                .setActionBarColor(Color.parseColor("#ffffff"), ContextCompat.getColor(context, R.color.colorGray), false)
                                .setActionBarTitleColor(ContextCompat.getColor(context, R.color.colorGray))
                                .setButtonInAlbumActivity(true)
                                .setCamera(false)
                                .setReachLimitAutomaticClose(true)
                                .setAllViewTitle("Galería")
                                .setActionBarTitle("Selecciona")
                                .textOnImagesSelectionLimitReached("No puedes seleccionar mas.")
                                .textOnNothingSelected("Selecciona al menos una foto")
                                .startAlbum();
                    }
                    dialog.dismiss();
                }
            }
        });

        // Added first, so it is index 0 in the selection callback.
        adapter.add(new MaterialSimpleListItem.Builder(context)
                .content(R.string.source_camera)
                .icon(R.drawable.ic_nav_camera)
                .backgroundColor(Color.WHITE)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(context)
                .content(R.string.source_gallery)
                .icon(R.drawable.ic_nav_gallery)
                .backgroundColor(Color.WHITE)
                .build());

        TimbritDialog.with(context).builder.title(R.string.title_select_image)
                .canceledOnTouchOutside(true)
                .neutralText(R.string.action_close_exit)
                .positiveText("")
                .adapter(adapter, null)
                .show();
    }

    /**
     * True for a successful gallery result or for any result that ImagePicker claims; use it
     * before calling onResultImagePicker.
     */
    public static boolean shouldHandleImagePicker(int requestCode, int resultCode, Intent data) {
        return (requestCode == Define.ALBUM_REQUEST_CODE && resultCode == Activity.RESULT_OK) || ImagePicker.shoudHandle(requestCode, resultCode, data);
    }

    /**
     * Returns the gallery's list of Uris, or a one-element list holding the camera result's Uri.
     * It returns null when the result belongs to neither picker, or when the gallery was
     * cancelled.
     */
    public static ArrayList<Uri> onResultImagePicker(Context context, int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> images = null;
        // The gallery check comes first, so a gallery result never reaches ImagePicker's parsing.
        if (requestCode == Define.ALBUM_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            images = data.getParcelableArrayListExtra(Define.INTENT_PATH);
        }else if(ImagePicker.shoudHandle(requestCode, resultCode, data)){
            images = new ArrayList<>();
            Uri uri = ImagePicker.getImageUriFromResult(context, requestCode, resultCode, data);
            images.add(uri);
        }
        return images;
    }

    /**
     * Shows a push message as a popup at the top of the screen, with its notification title and
     * body, and an icon picked by the "type" data field. It closes itself after five seconds.
     * Tapping it passes the full data map to MainActivity.getInstance(), so an instance must exist
     * at that point.
     */
    public static void showNotification(Context context, RemoteMessage remoteMessage){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Map<String, String> params = remoteMessage.getData();
        final String type = params.get("type");

        // Inflated with no parent because a PopupWindow becomes its parent, not a view hierarchy.
        View customToastroot = inflater.inflate(R.layout.notification_layout, null);

        // Without these flags the root would not take the tap that opens the notification.
        customToastroot.setClickable(true);
        customToastroot.setFocusable(true);

        customToastroot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MainActivity.getInstance().forceNotification(params);
            }
        });

        TextView titleView = (TextView) customToastroot.findViewById(R.id.notification_title);
        TextView subtitleView = (TextView) customToastroot.findViewById(R.id.notification_subtitle);
        ImageView icon = (ImageView) customToastroot.findViewById(R.id.notification_image);

        titleView.setText(remoteMessage.getNotification().getTitle());
        subtitleView.setText(remoteMessage.getNotification().getBody());

        // Only these three types change the icon; any other or missing type keeps the icon set in
        // the layout.
        if("Message".equals(type)){
            icon.setImageResource(R.drawable.ico_bubble_white);
        }else if("Budget".equals(type)){
            icon.setImageResource(R.drawable.ic_nav_budget);
        }else if("Requestprofessional".equals(type)){
            icon.setImageResource(R.drawable.ic_nav_sol);
        }

        // Full width, with its height wrapping the content; true makes the popup focusable.
        final PopupWindow pw = new PopupWindow(customToastroot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The TYPE_TOAST window type lets the popup float like a toast.
        PopupWindowCompat.setWindowLayoutType(pw, WindowManager.LayoutParams.TYPE_TOAST);
        pw.setAnimationStyle(R.style.PopupAnimation);
        pw.showAtLocation(customToastroot, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one (normally the main thread); the popup is dismissed after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pw.dismiss();
            }
        }, 5000);

    }

}
