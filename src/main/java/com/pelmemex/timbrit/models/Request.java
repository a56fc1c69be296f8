/*
 * Models a customer's service request. It holds embedded user, date, time, budget and image
 * objects, parallel id lists for categories, subcategories and images, and counters the server
 * fills in. Status and condition are kept as raw strings. enumStatus and enumCondition turn them
 * into the nested enums, and statusText and conditionText map those to localized labels through
 * Helpers.getString. categoryText and subcategoryText join the embedded lists for display.
 */
package com.pelmemex.timbrit.models;

import android.text.TextUtils;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.strongloop.android.loopback.Model;

import java.util.List;

public class Request extends TimestampModel {

    private User user;
    private Requestdate date;
    private Requesttime time;
    private List<ImageModel> images;
    private List<Category> categories;
    private List<Subcategory> subcategories;
    /**
     * The category and subcategory id lists are typed String, while imageIds and the single ids
     * below are Object, which takes any JSON id type.
     */
    private List<String> categoryIds;
    private List<String> subcategoryIds;
    private List<Object> imageIds;
    private String userId;
    private Object ratingId;
    private Object timeId;
    private Object dateId;
    private Object budgetId;
    private Budget budget;
    private String desc;
    private String details;
    private String address;
    private GeoPoint geopoint;
    private String status;
    /**
     * Public, unlike the other fields, yet it also has a getter and setter.
     */
    public String condition;

    /**
     * Plain ints, so they read 0 until set.
     */
    private int notifications;
    private int budgets;
    private int chats;
    private int demands;

    public static final class Filter extends Model {

    }

    public static class Repository extends BaseRepository<Request> {
        public Repository() {
            super("request", Request.class);
        }

        public static Repository newInstance(){
            return new Repository();
        }
    }

    /**
     * Each constant's string equals its own name, so Status.valueOf on the raw status string finds
     * the matching constant.
     */
    public enum Status {
        none ("none"),
        hasbudgets ("hasbudgets"),
        accepted ("accepted"),
        rejected ("rejected");

        private final String name;

        Status(String status) {
            this.name = status;
        }

        /**
         * Returns the string used in the status field, which is the same as name().
         */
        public String toString(){
            return this.name;
        }
    }

    /**
     * The same mapping as Status, for the condition field.
     */
    public enum Condition {
        intime ("intime"),
        first ("first"),
        later ("later");

        private final String name;

        Condition(String condition) {
            this.name = condition;
        }

        public String toString(){
            return this.name;
        }
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public GeoPoint getGeopoint() {
        return geopoint;
    }

    public void setGeopoint(GeoPoint geopoint) {
        this.geopoint = geopoint;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Requesttime getTime() {
        return time;
    }

    public void setTime(Requesttime time) {
        this.time = time;
    }

    public Requestdate getDate() {
        return date;
    }

    public void setDate(Requestdate date) {
        this.date = date;
    }

    public List<ImageModel> getImages() {
        return images;
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }

    public Object getDateId() {
        return dateId;
    }

    public void setDateId(Object dateId) {
        this.dateId = dateId;
    }

    public Object getTimeId() {
        return timeId;
    }

    public void setTimeId(Object timeId) {
        this.timeId = timeId;
    }

    public List<Object> getImageIds() {
        return imageIds;
    }

    public void setImageIds(List<Object> imageIds) {
        this.imageIds = imageIds;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public List<String> getSubcategoryIds() {
        return subcategoryIds;
    }

    public void setSubcategoryIds(List<String> subcategoryIds) {
        this.subcategoryIds = subcategoryIds;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(List<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    public int getChats() {
        return chats;
    }

    public void setChats(int chats) {
        this.chats = chats;
    }

    public int getBudgets() {
        return budgets;
    }

    public void setBudgets(int budgets) {
        this.budgets = budgets;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * valueOf matches constant names exactly. "hasbudgets" gives hasbudgets, "Accepted" throws
     * IllegalArgumentException, and a null status throws NullPointerException.
     */
    public Status enumStatus(){
        return Status.valueOf(this.getStatus());
    }

    public Condition enumCondition(){
        return Condition.valueOf(this.getCondition());
    }

    /**
     * A set budgetId wins over the status: any request with a budget shows the accepted label,
     * even one whose status is "rejected". Only without a budget is the status parsed, and an
     * unknown or null status throws from enumStatus.
     */
    public String statusText(){
        String status = "";
        if(budgetId != null){
            status = Helpers.getString(R.string.request_status_accepted);
        } else {
            switch (enumStatus()){
                case hasbudgets:
                    status = Helpers.getString(R.string.request_status_hasbudgets);
                    break;
                case accepted:
                    status = Helpers.getString(R.string.request_status_accepted);
                    break;
                case rejected:
                    status = Helpers.getString(R.string.request_status_rejected);
                    break;
                // Reached only for none, since every other constant has its own case.
                default:
                    status = Helpers.getString(R.string.request_status_none);
                    break;
            }
        }
        return status;
    }

    /**
     * The same parsing rules as enumStatus apply, so a null or unknown condition throws here.
     */
    public String conditionText(){
        String text = "";
        switch (enumCondition()){
            case later:
                text = Helpers.getString(R.string.request_condition_later);
                break;
            case first:
                text = Helpers.getString(R.string.request_condition_first);
                break;
            // Covers intime, the only constant without its own case.
            default:
                text = Helpers.getString(R.string.request_condition_intime);
                break;
        }
        return text;
    }

    public String categoryText() {
        // Joins with the separator " ,", using each element's toString, so two categories A and B
        // give "A ,B". A null or empty list yields "".
        return categories != null && categories.size() > 0 ? TextUtils.join(" ,", categories) : "";
    }

    public String subcategoryText() {
        return subcategories != null && subcategories.size() > 0 ? TextUtils.join(" ,", subcategories) : "";
    }

    public int getDemands() {
        return demands;
    }

    public void setDemands(int demands) {
        this.demands = demands;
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

    public Object getRatingId() {
        return ratingId;
    }

    public void setRatingId(Object ratingId) {
        this.ratingId = ratingId;
    }
}
