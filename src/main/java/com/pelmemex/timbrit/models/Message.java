/*
 * Models one chat message. It carries ids and embedded objects for its owner, professional, user,
 * room, image and request, a text or image type, and a delivery status drawn from the constants
 * below. imageUri and uploading hold local state for the client while an image message is being
 * sent. createTransactionID makes a fresh random id string. Repository binds the class to the
 * remote "message" model.
 */
package com.pelmemex.timbrit.models;

import android.net.Uri;

import java.util.UUID;

public class Message extends TimestampModel {

    /**
     * Expected values for the type field.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_IMAGE = "image";

    /**
     * Expected values for the status field. Because SUCCESS is null, a message with no status
     * counts as successful, so compare statuses null-safely: status.equals(SUCCESS) is always
     * false, and SUCCESS.equals(...) throws NullPointerException.
     */
    public static final String UPLOADING = "UPLOADING";
    public static final String SUCCESS = null;
    public static final String SENDING = "SENDING";
    public static final String FAILED = "FAILED";

    /**
     * Declared as Object so they hold whatever JSON type the server sends for an id, string or
     * number.
     */
    private Object ownerId;
    private Object professionalId;
    private Object userId;
    private Object imageId;
    private Object roomId;

    private Room room;
    private String text;
    private ImageModel image;
    private String type;
    private String status;
    private String uid;
    private String requestStatus;

    private Object requestprofessionalId;
    private Object requestId;

    /**
     * Boxed Booleans that start as false. If set to null, unboxing the getter's result throws
     * NullPointerException.
     */
    private Boolean readed = false;
    /**
     * Marked transient, so Gson skips it: the local Uri is never sent to or read from the server.
     */
    private transient Uri imageUri;
    private Boolean uploading = false;

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public Object getUserId() {
        return userId;
    }

    public Boolean getReaded() {
        return readed;
    }

    public void setReaded(Boolean readed) {
        this.readed = readed;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public Object getProfessionalId() {
        return professionalId;
    }

    public void setProfessionalId(Object professionalId) {
        this.professionalId = professionalId;
    }

    public Object getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Object ownerId) {
        this.ownerId = ownerId;
    }

    public Object getRequestId() {
        return requestId;
    }

    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    public Object getRequestprofessionalId() {
        return requestprofessionalId;
    }

    public void setRequestprofessionalId(Object requestprofessionalId) {
        this.requestprofessionalId = requestprofessionalId;
    }

    public Object getImageId() {
        return imageId;
    }

    public void setImageId(Object imageId) {
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ImageModel getImage() {
        return image;
    }

    public void setImage(ImageModel image) {
        this.image = image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Returns a new random UUID string on each call, in the 8-4-4-4-12 hex form, so repeated calls
     * do not repeat.
     */
    public static String createTransactionID() {
        return UUID.randomUUID().toString();
    }

    public Object getRoomId() {
        return roomId;
    }

    public void setRoomId(Object roomId) {
        this.roomId = roomId;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Boolean isUploading() {
        return uploading;
    }

    public void setUploading(Boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Passes the remote model name "message" and this class to BaseRepository.
     */
    public static class Repository extends BaseRepository<Message> {
        public Repository() {
            super("message", Message.class);
        }

        public static Repository newInstance(){
            return new Repository();
        }
    }

}
