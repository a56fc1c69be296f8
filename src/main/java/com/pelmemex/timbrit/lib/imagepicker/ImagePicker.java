package com.pelmemex.timbrit.lib.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes a photo with the device's camera app. The photo is written to a new file of the app,
 * shared with the camera through TimbritFileProvider. The file's Uri is stored in
 * SharedPreferences, so it is still known when the activity was recreated while the camera was
 * open.
 */
public class ImagePicker {

    /**
     * Must differ from 27, the request code of the album picker.
     */
    private static final int REQUEST_CODE_CAMERA = 2801;

    private static final String AUTHORITY = "com.pelmemex.timbrit.fileprovider";
    private static final String PREFERENCES = "image_picker";
    private static final String KEY_CAMERA_URI = "camera_uri";

    /**
     * Opens the camera for a result with request code REQUEST_CODE_CAMERA. Each photo gets a file
     * of its own, named after the current time, so a new photo never has the Uri of an earlier one.
     * Pictures go to the app's external files folder, or to its cache folder when there is no
     * external storage.
     */
    public static void pickImageCameraOnly(Activity activity) {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = activity.getCacheDir();
        }
        File file = new File(folder, "camera_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);

        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CAMERA_URI, uri.toString())
                .apply();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * True for a photo taken through pickImageCameraOnly. The camera writes the photo to the file
     * and usually returns no data, so data is not looked at.
     */
    public static boolean shoudHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK;
    }

    /**
     * The content Uri of the last photo requested with pickImageCameraOnly, or null if none was.
     */
    public static Uri getImageUriFromResult(Context context, int requestCode, int resultCode, Intent data) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uri = preferences.getString(KEY_CAMERA_URI, null);
        return uri != null ? Uri.parse(uri) : null;
    }
}
