/*
 * Binds one chat message to a bubble view: its text or image, an optional date header, its time,
 * an unread-count banner, and for sent messages a status and a read check mark. For an image still
 * marked UPLOADING, it shows the local file dimmed and uploads a file once. When the upload
 * returns, it sets the message's status and calls back into the ChatActivity to refresh the list.
 * For an uploaded image, it shows a placeholder, loads the server image through Glide and undims
 * it when ready. Holders are recycled, so the branches reset the visibility and click listener the
 * previous message may have left.
 */
package com.pelmemex.timbrit.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.services.ImageService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private TextView text;
    private TextView unreaded;
    private TextView date;
    private TextView time;
    private ImageView status;
    private ImageView checkMark;
    private ImageView image;
    private ProgressBar progressBar;
    private RelativeLayout imageLayout;
    /**
     * Set by the adapter right after construction; the upload callback reaches the activity
     * through it.
     */
    private ChatActivity activity;

    /**
     * Holds the currently bound message; the progress callback compares it with the message its
     * upload was started for.
     */
    Message message;

    public ChatActivity getActivity() {
        return activity;
    }

    public void setActivity(ChatActivity activity) {
        this.activity = activity;
    }

    public MessageViewHolder(View itemView) {
        super(itemView);

        text = (TextView) itemView.findViewById(R.id.message_text);
        date = (TextView) itemView.findViewById(R.id.message_date);
        time = (TextView) itemView.findViewById(R.id.message_time);
        unreaded = (TextView) itemView.findViewById(R.id.message_unreaded);
        status = (ImageView) itemView.findViewById(R.id.message_status);
        checkMark = (ImageView) itemView.findViewById(R.id.readed_check);
        image = (ImageView) itemView.findViewById(R.id.message_image);
        progressBar = (ProgressBar) itemView.findViewById(R.id.message_progress);
        imageLayout = (RelativeLayout) itemView.findViewById(R.id.container_image);
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(final Message message, int viewType, Boolean showDate, int position, int unreadedCount, int unreadedOffset) {

        final Context context = itemView.getContext();

        this.message = message;

        // Set for image messages too; the image branch only hides the text view.
        text.setText(message.getText());

        // Mostramos la fecha
        if (showDate && message.getCreatedAt() != null) {
            date.setText(Helpers.stringDate(message.getCreatedAt()));
            date.setVisibility(View.VISIBLE);
        } else {
            date.setVisibility(View.GONE);
        }

        // Mostramos la hora
        if (message.getCreatedAt() != null) {
            time.setText(Helpers.timeDate(message.getCreatedAt()));
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        // Mostramos los mensajes no leidos
        if (unreadedCount + unreadedOffset == position + 1 && unreadedCount > 0) {
            unreaded.setText(String.format(context.getString(R.string.unreaded_messages), unreadedCount));
            unreaded.setVisibility(View.VISIBLE);
        } else {
            unreaded.setVisibility(View.GONE);
        }

        // Mostramos la imagen
        if ("image".equals(message.getType())) {

            text.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            if ("UPLOADING".equals(message.getStatus())) {

                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.VISIBLE);
                // Tapping does nothing while uploading, since the message has no server image yet.
                itemView.setOnClickListener(null);

                // El mensaje tiene imagen y fue enviada, pero todavía estamos subiéndola
                GlideApp.with(itemView.getContext())
                        .load(message.getImageUri())
                        .fitCenter()
                        .into(image);
                image.setAlpha(0.5f);

                // Evita que la imagen se suba más de una vez
                if(!message.isUploading()){
                    message.setUploading(true);
                    message.setReaded(false);

                    // Upload image file to server.
                    File imageFile = ImageService.reduceImageFile(itemView.getContext(), message.getImageUri());
                    ImageModel.uploadImage(context, imageFile,
                            //Upload callback.
                            new FutureCallback<ImageModel>() {
                                @Override
                                public void onCompleted(Exception e, ImageModel newImage) {
                                    // Success needs both an image and its id; anything else,
                                    // including an exception, marks the message FAILED and
                                    // refreshes the adapter so the failed state is drawn.
                                    if (newImage != null && newImage.getId() != null) {
                                        // Asignamos la imagen subida al mensaje y actualizamos
                                        message.setImageId(newImage.getId());
                                        message.setImage(newImage);
                                        message.setUploading(false);
                                        message.setStatus(Message.SUCCESS);
                                        getActivity().updateMessageImagesQueue();
                                    } else {
                                        message.setStatus("FAILED");
                                        getActivity().updateAdapter();
                                    }

                                }
                            },

                            // On progress
                            new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // Percentage of bytes sent; e.g. 512 of 2048 gives 25.0, which
                                    // the cast turns into 25.
                                    float fPercent = ((float) downloaded / total) * 100;
                                    int iPercent = (int) fPercent;
                                    // Only while this holder still shows the uploading message.
                                    if (MessageViewHolder.this.message == message)
                                        progressBar.setProgress(iPercent);
                                }
                            }
                    );

                }


            } else if (message.getImage() != null) {
                // Mostramos un placeholder mientras carga la imagen
                image.setImageDrawable(ImageService.generateImageModelPlaceholder(message.getImage()));

                // Mostramos la imagen local si existe
                if (message.getImageUri() != null) {
                    // A local copy, when the message still has its URI, is shown dimmed over the
                    // placeholder until the server image arrives.
                    GlideApp.with(itemView.getContext())
                            .load(message.getImageUri())
                            .fitCenter()
                            .into(image);
                    image.setAlpha(0.5f);
                }

                // Indeterminate because this load has no progress callback; onResourceReady hides
                // the bar.
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageService.showImage(itemView.getContext(), message.getImage());
                    }
                });

                // The current drawable, either the placeholder or the local copy, is reused as
                // Glide's placeholder so the view does not go blank while loading.
                GlideApp.with(context)
                        .load(message.getImage().getsUrl())
                        .fitCenter()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure itself, and the
                                // progress bar stays visible.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Undims the image and hides the bar; returning false lets Glide
                                // still put the drawable into the view.
                                image.setAlpha(1.0f);
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .placeholder(image.getDrawable())
                        .into(image);


                if (image.getDrawable() != null) {
                }

            }

        } else {

            // A recycled holder may still carry an image row's click listener and layout, so a
            // text row clears them.
            itemView.setOnClickListener(null);
            text.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);

        }

        // Only for outgoing
        if (viewType == MessageViewAdapter.TYPE_OUTCOMING) {

            // A row dimmed while SENDING or FAILED fades back in over 500 ms once it is sent; a
            // row already at full alpha is left as it is.
            if (message.getStatus() == Message.SUCCESS) {
                status.setVisibility(View.GONE);

                if(itemView.getAlpha() < 1f) {
                    YoYo.with(Techniques.FadeIn)
                            .duration(500)
                            .playOn(itemView);
                }

                // The null check covers a bubble layout that has no readed_check view.
                if (checkMark != null) {
                    if (message.getReaded()) {
                        checkMark.setImageResource(R.drawable.ic_checkmark_on);
                    } else {
                        checkMark.setImageResource(R.drawable.ic_checkmark_off);
                    }
                }

            } else if ("SENDING".equals(message.getStatus())) {
                status.setVisibility(View.GONE);
                // Replaces the time set above with the sending label.
                time.setText(R.string.sending);
                time.setVisibility(View.VISIBLE);
                // This half alpha is what the SUCCESS branch checks when deciding whether to fade
                // the row in.
                itemView.setAlpha(0.5f);
            } else if ("FAILED".equals(message.getStatus())) {
                // The status icon is shown only for a failed send; the other two states hide it.
                status.setVisibility(View.VISIBLE);
                itemView.setAlpha(0.5f);
                time.setText(R.string.sending_error);
                time.setVisibility(View.VISIBLE);
            }
        }
    }
}
