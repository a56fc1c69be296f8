/*
 * Data holder for a room record that links a user, a professional, a request, a
 * request-professional pairing and a message, each kept both as a raw id and as an optional
 * embedded object. Next to these it keeps separate unread and notification counters for the user
 * side and the professional side. Every accessor stores or returns its value unchanged, with no
 * validation, and the nested Repository only hands the name "room" and this class to
 * BaseRepository.
 */
package com.pelmemex.timbrit.models;

public class Room extends TimestampModel {

    /**
     * Ids are typed Object and no accessor converts them, so callers must not assume a numeric or
     * string type and should compare them with equals or toString.
     */
    private Object userId;
    private Object professionalId;
    private Object requestId;
    private Object requestprofessionalId;
    private Object messageId;
    /**
     * Embedded objects are separate from the id fields above; nothing here keeps user and userId
     * (or any other pair) consistent, so setting one does not update the other.
     */
    private User user;
    private Professional professional;
    private Request request;
    private RequestProfessional requestprofessional;
    private Message message;
    /**
     * Unread counts are split by side, unreaded for the user and unreadedProfessional for the
     * professional; the setters accept any int, negatives included.
     */
    private int unreaded;
    private int unreadedProfessional;

    /**
     * Notification counters follow the same user/professional split and start at 0 like every int
     * field here.
     */
    private int notifications;
    private int notificationsProfessional;

    public int getNotifications() {
        return notifications;
    }

    public int getNotificationsProfessional(){
        return notificationsProfessional;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    public void setNotificationsProfessional(int notificationsProfessional) {
        this.notificationsProfessional = notificationsProfessional;
    }

    public Object getUserId() {
        return userId;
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

    public Object getMessageId() {
        return messageId;
    }

    public void setMessageId(Object messageId) {
        this.messageId = messageId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Professional getProfessional() {
        return professional;
    }

    public void setProfessional(Professional professional) {
        this.professional = professional;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public RequestProfessional getRequestprofessional() {
        return requestprofessional;
    }

    public void setRequestprofessional(RequestProfessional requestprofessional) {
        this.requestprofessional = requestprofessional;
    }

    public int getUnreaded() {
        return unreaded;
    }

    public void setUnreaded(int unreaded) {
        this.unreaded = unreaded;
    }

    public int getUnreadedProfessional() {
        return unreadedProfessional;
    }

    public void setUnreadedProfessional(int unreadedProfessional) {
        this.unreadedProfessional = unreadedProfessional;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public static class Repository extends BaseRepository<Room> {
        public Repository() {
            super("room", Room.class);
        }

        /**
         * Returns a new Repository on every call; no instance is cached.
         */
        public static Repository newInstance() {
            return new Repository();
        }
    }

}
