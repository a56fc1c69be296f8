/*
 * Prepares images for upload and shows them full screen. reduceImageFile decodes the picked image
 * twice through decode: first only its size, then its pixels at a power-of-two sampling. It writes
 * the result as JPEG at quality 85 to a temp file in the cache folder, and returns null on an I/O
 * error. showImage wraps a single image for showImages, which collects each model's URL and opens
 * the viewer at startPosition.
 */
package com.pelmemex.timbrit.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;

import com.pelmemex.timbrit.models.ImageModel;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shrinks picked images before they are uploaded, and shows images full screen.
 */
public class ImageService {

    private static final int MAX_SIZE = 1280;

    /**
     * A JPEG copy of the image, no side longer than MAX_SIZE, in the cache folder.
     */
    public static File reduceImageFile(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight; no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits. For 4000x3000: 4000/1 and
            // 4000/2 are over 1280, 4000/4 = 1000 is not, so inSampleSize is 4 and the bitmap is
            // about 1000x750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            // Must be cleared, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, uri, options);

            File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // A new stream is opened on every call because the first pass has consumed the previous
        // one; try-with-resources closes it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static void showImage(Context context, ImageModel image) {
        showImages(context, Collections.singletonList(image), 0, null);
    }

    public static void showImages(Context context, List<ImageModel> images, int startPosition,
                                  ImageViewer.OnImageChangeListener listener) {
        List<String> urls = new ArrayList<>();
        for (ImageModel image : images) {
            urls.add(image.getlUrl());
        }
        new ImageViewer.Builder<>(context, urls)
                .setStartPosition(startPosition)
                .setImageChangeListener(listener)
                .show();
    }

    /**
     * A grey box of the image's size, shown while the image loads.
     */
    public static Drawable generateImageModelPlaceholder(ImageModel image) {
        ShapeDrawable placeholder = new ShapeDrawable();
        placeholder.getPaint().setColor(Color.LTGRAY);
        // The intrinsic size makes the placeholder take the same space the loaded image will.
        placeholder.setIntrinsicWidth(image.getWidth());
        placeholder.setIntrinsicHeight(image.getHeight());
        return placeholder;
    }
}
