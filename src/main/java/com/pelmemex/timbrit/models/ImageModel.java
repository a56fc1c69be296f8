/*
 * Holds one uploaded image's metadata and its URLs at four sizes, and binds the type to the remote
 * "image" model through Repository. The two static helpers upload a local image as a multipart
 * request and hand the server's JSON reply, parsed into an ImageModel, to the caller's callback.
 * uploadImageFromUri first shrinks the picture with ImageService and then hands the resulting File
 * to uploadImage, so both paths share one request.
 */
package com.pelmemex.timbrit.models;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelmemex.timbrit.services.ImageService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.strongloop.android.loopback.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageModel extends Model {
    /**
     * The annotations pin the JSON keys to exactly these field names.
     */
    @SerializedName("sUrl")
    private String sUrl;

    @SerializedName("mUrl")
    private String mUrl;

    @SerializedName("lUrl")
    private String lUrl;

    @SerializedName("xlUrl")
    private String xlUrl;

    private String name;
    private String format;
    private int width;
    private int height;

    public String getsUrl() {
        return sUrl;
    }

    public void setsUrl(String sUrl) {
        this.sUrl = sUrl;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getlUrl() {
        return lUrl;
    }

    public void setlUrl(String lUrl) {
        this.lUrl = lUrl;
    }

    public String getXlUrl() {
        return xlUrl;
    }

    public void setXlUrl(String xlUrl) {
        this.xlUrl = xlUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the image name, which stays null until the server sends one or setName is called.
     */
    @Override
    public String toString() {
        return name;
    }

    /*
        Repository
     */

    public static class Repository extends BaseRepository<ImageModel> {
        public Repository() {
            // Passes the remote model name "image" and this class to BaseRepository.
            super("image", ImageModel.class);
        }

        public static Repository newInstance(){
            return new Repository();
        }
    }

    /**
     * Works asynchronously: the method returns once the request is queued, and the result or
     * failure arrives later through callback.
     */
    public static void uploadImageFromUri(Context context, Uri image, FutureCallback<ImageModel> callback, ProgressCallback progressCallback) {
        File file = ImageService.reduceImageFile(context, image);
        uploadImage(context, file, callback, progressCallback);
    }

    public static void uploadImage(Context context, File image, FutureCallback<ImageModel> callback, ProgressCallback progressCallback) {
        List<Part> parts = new ArrayList<Part>();
        // The file is sent under the multipart field name "file".
        parts.add(new FilePart("file", image));
        String baseUrl = LoopbackClient.getBaseUrl();
        // Builds the URL from the base URL plus "/api/images/upload" rather than from
        // getApiEndPoint, although the prefix is the same. The TypeToken makes Ion parse the reply
        // body into an ImageModel, and uploadProgress reports bytes sent to progressCallback.
        Ion.with(context)
                .load(baseUrl + "/api/images/upload")
                .uploadProgress(progressCallback)
                .addMultipartParts(parts)
                .as(new TypeToken<ImageModel>(){})
                .setCallback(callback);
    }

}
