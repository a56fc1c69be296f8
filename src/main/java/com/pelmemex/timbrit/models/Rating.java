/*
 * Holds one rating as a LoopBack model with timestamps, by way of TimestampModel. Four ids link
 * the rating to a professional, a user, a budget and a request. Three float scores and a comment
 * are set on the client. avg, user and professional have getters but no setters here. The nested
 * Repository ties the class to the remote model name "rating".
 */
package com.pelmemex.timbrit.models;

/**
 * A user's rating of the professional whose budget was accepted; avg is worked out by the
 * server.
 */
public class Rating extends TimestampModel {

    /**
     * The ids are typed Object, so any id type the backend returns fits; they have setters but no
     * getters here.
     */
    private Object professionalId;
    private Object userId;
    private Object budgetId;
    private Object requestId;
    private float quality;
    private float attention;
    private float price;
    /**
     * Boxed Float, so avg can stay null when no value is present, while the three float scores
     * default to 0.
     */
    private Float avg;
    private String comments;
    private User user;
    private Professional professional;

    public void setProfessionalId(Object professionalId) {
        this.professionalId = professionalId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public void setBudgetId(Object budgetId) {
        this.budgetId = budgetId;
    }

    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public float getAttention() {
        return attention;
    }

    public void setAttention(float attention) {
        this.attention = attention;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public Float getAvg() {
        return avg;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public User getUser() {
        return user;
    }

    public Professional getProfessional() {
        return professional;
    }

    public static class Repository extends BaseRepository<Rating> {
        public Repository() {
            // Binds this repository to the remote name "rating" and to Rating as the class of the
            // objects it builds.
            super("rating", Rating.class);
        }
    }
}
