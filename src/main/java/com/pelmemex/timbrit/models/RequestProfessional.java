/*
 * Links one Request to one Professional. It keeps the link's status, optional budget and room, and
 * separate notification counters for the professional and the user. Repository.createRequest first
 * searches for a link with the same request and professional ids. If one exists it only reports
 * that through existsCallback; otherwise it saves a new link owned by the current user, records an
 * event through EventService, and returns the saved model. Failures from either the search or the
 * save go to the main callback's onError.
 */
package com.pelmemex.timbrit.models;

import com.pelmemex.timbrit.services.EventService;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.util.List;

public class RequestProfessional extends TimestampModel {

    /**
     * As in Request.Status, each string equals its constant's name, so valueOf maps the raw status
     * directly.
     */
    public enum Status {
        none ("none"),
        haschat ("haschat"),
        hasbudget ("hasbudget"),
        accepted ("accepted"),
        rejected ("rejected");

        private final String name;

        Status(String status) {
            this.name = status;
        }

        public String toString(){
            return this.name;
        }

    }

    private Professional professional;
    private Object professionalId;
    private Request request;
    private Object requestId;
    private String status;
    private Object budgetId;
    private Budget budget;
    private User user;
    private Room room;
    private Object userId;
    private Object roomId;

    /**
     * One unread count for each side of the link.
     */
    private int notificationsProfessional;
    private int notificationsUser;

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

    public Object getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(Object budgetId) {
        this.budgetId = budgetId;
    }

    public Budget getBudget() {
        return budget;
    }

    public void setBudget(Budget budget) {
        this.budget = budget;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNotificationsProfessional() {
        return notificationsProfessional;
    }

    public void setNotificationsProfessional(int notificationsProfessional) {
        this.notificationsProfessional = notificationsProfessional;
    }

    public int getNotificationsUser() {
        return notificationsUser;
    }

    public void setNotificationsUser(int notificationsUser) {
        this.notificationsUser = notificationsUser;
    }

    /**
     * Throws IllegalArgumentException for an unknown status and NullPointerException for a null
     * one.
     */
    public Status enumStatus(){
        return Status.valueOf(this.getStatus());
    }

    public static class Repository extends BaseRepository<RequestProfessional> {
        public Repository() {
            super("requestprofessional", RequestProfessional.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }

        /**
         * Both the request and the professional need non-null ids, because they are converted to
         * strings below. Both callbacks must be non-null: one receives the new link or any error,
         * the other only the "already exists" case.
         */
        public void createRequest(final Request request, final Professional professional, final ObjectCallback<RequestProfessional> callback, final VoidCallback existsCallback){
            Filter filter = new Filter();
            // The where clause matches on both ids, so only a link for this exact pair counts as
            // existing.
            filter.getWhere().put("requestId", request.getId().toString());
            filter.getWhere().put("professionalId", professional.getId().toString());

            // Captured because, inside the anonymous callbacks, this refers to the callback rather
            // than to the repository.
            final Repository repository = this;

            find(filter.toMap(), new ListCallback<RequestProfessional>() {
                @Override
                public void onSuccess(List<RequestProfessional> objects) {
                    // With one or more matches, no record is saved and only
                    // existsCallback.onSuccess() runs; callback is not called at all.
                    if(objects != null && objects.size() > 0){
                        existsCallback.onSuccess();
                    } else {
                        final RequestProfessional model = new RequestProfessional();
                        // Attaching the repository lets save() know which remote model to write
                        // to.
                        model.setRepository(repository);
                        // Stores the raw id objects, whereas the lookup above compared their
                        // string forms.
                        model.setUserId(User.getCurrentUserId());
                        model.setProfessionalId(professional.getId());
                        model.setRequestId(request.getId());
                        model.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                // The event is recorded with the repository's application context
                                // and the current user before the caller sees the saved model.
                                EventService.trackTimbrar(getApplicationContext(), User.getCurrent());
                                callback.onSuccess(model);
                            }

                            @Override
                            public void onError(Throwable t) {
                                callback.onError(t);
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

    }

}
