/*
 * Holds the signed-in professional's profile and dashboard counters and keeps the rest of the app
 * told about account changes. Login, logout, findCurrentProfessional and setStats with reload post
 * a ReloadUserEvent on the EventBus, which screens use to refresh; login and logout post it sticky
 * so screens registered later still receive the latest account. Repository adds three server
 * routes to the contract, search, request and stats, each called through invokeStaticMethod with a
 * name matching its contract entry. Login also registers the device for the user and tags crash
 * reports with the account, and logout disables the device registration and ends the Facebook
 * session.
 */
package com.pelmemex.timbrit.models;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.services.InstallationService;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.JsonArrayParser;
import com.strongloop.android.loopback.callbacks.JsonObjectParser;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The account of someone who offers services: a user with a business, categories, a timetable, a
 * working range and the counters of the dashboard.
 */
public class Professional extends User {

    /**
     * The dashboard's counters, all computed by the server.
     */
    public static class Stats extends Model {
        /**
         * Primitive ints, so a counter the server leaves out reads as 0 rather than null, and the
         * Integer getters never return null.
         */
        private int requestsCount;
        private int requestsNotifications;
        private int budgets;
        private int budgetNotifications;
        private int budgetsSended;
        private int budgetsAccepted;
        private int budgetsRejected;
        private int notificationsChat;
        private int budgetNotificationsSended;
        private int budgetNotificationsAccepted;
        private int budgetNotificationsRejected;

        public Integer getRequestsCount() {
            return requestsCount;
        }

        public Integer getRequestsNotifications() {
            return requestsNotifications;
        }

        public Integer getBudgets() {
            return budgets;
        }

        public Integer getBudgetNotifications() {
            return budgetNotifications;
        }

        public Integer getBudgetsSended() {
            return budgetsSended;
        }

        public Integer getBudgetsAccepted() {
            return budgetsAccepted;
        }

        public Integer getBudgetsRejected() {
            return budgetsRejected;
        }

        public Integer getNotificationsChat() {
            return notificationsChat;
        }

        public Integer getBudgetNotificationsSended() {
            return budgetNotificationsSended;
        }

        public Integer getBudgetNotificationsAccepted() {
            return budgetNotificationsAccepted;
        }

        public Integer getBudgetNotificationsRejected() {
            return budgetNotificationsRejected;
        }
    }

    private String business;
    private String desc;
    /**
     * Primitive, so an unset range is 0.
     */
    private int range;
    private Float rating;
    /**
     * Null when the data carried no distance; generateDistanceText then returns an empty string.
     */
    private Double distance;
    private ImageModel cover;
    private String coverId;
    private List<Category> categories;
    private List<Subcategory> subcategories;
    /**
     * This class never keeps categoryIds in step with categories, nor subcategoryIds with
     * subcategories; each is set on its own.
     */
    private List<String> categoryIds;
    private List<String> subcategoryIds;
    private List<Timetable> timetables;
    private Stats stats;

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public Float getRating() {
        return rating;
    }

    public ImageModel getCover() {
        return cover;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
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

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public void setSubcategoryIds(List<String> subcategoryIds) {
        this.subcategoryIds = subcategoryIds;
    }

    public List<Timetable> getTimetables() {
        return timetables;
    }

    public void setTimetables(List<Timetable> timetables) {
        this.timetables = timetables;
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * With reload, a ReloadUserEvent tells the screens to refresh their badges from the new stats.
     */
    public void setStats(Stats stats, Boolean reload) {
        this.stats = stats;
        // reload is unboxed here, so it must not be null; with false the stats are only stored and
        // no event is posted.
        if (reload) {
            EventBus.getDefault().post(new ReloadUserEvent(this));
        }
    }

    /**
     * The names of the professional's categories, for example "Plomería, Electricidad".
     */
    public String generateRubroText() {
        // TextUtils.join uses each Category's toString; null categories give an empty string, as
        // does an empty list.
        return categories != null ? TextUtils.join(", ", categories) : "";
    }

    /**
     * The distance to the request the search was made for, for example "3,2 km".
     */
    public String generateDistanceText() {
        // One decimal in the device's locale, so 3.24 gives "3,2 km" where the comma is the
        // decimal separator and "3.2 km" elsewhere; a null distance gives an empty string.
        return distance != null ? String.format(Locale.getDefault(), "%.1f km", distance) : "";
    }

    public static Professional getCurrent() {
        // Returns only what the repository has cached; hasCurrent checks the stored user id
        // instead, so it can be true before any object is cached.
        return LoopbackClient.getInstance().getModels().getProfessionalRepository().getCachedCurrentUser();
    }

    public static Boolean hasCurrent() {
        return LoopbackClient.getInstance().getModels().getProfessionalRepository().getCurrentUserId() != null;
    }

    /**
     * Like User.findCurrent: the callback first, then a ReloadUserEvent.
     */
    public static void findCurrentProfessional(final ObjectCallback<Professional> callback) {
        LoopbackClient.getInstance().getModels().getProfessionalRepository().findCurrentUser(new ObjectCallback<Professional>() {
            @Override
            public void onSuccess(Professional object) {
                // The caller hears first; the event is posted unsticky, so only screens registered
                // at this moment refresh. On error no event is posted.
                callback.onSuccess(object);
                EventBus.getDefault().post(new ReloadUserEvent(object));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public static void reloadProfessional() {
        // The callback does nothing: only the ReloadUserEvent that findCurrentProfessional posts
        // on success matters, and on error screens keep their current data.
        findCurrentProfessional(new ObjectCallback<Professional>() {
            @Override
            public void onSuccess(Professional object) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    public static class Repository extends UserRepository<Professional> {

        /**
         * The server's answer to sending a request to every matching professional.
         */
        public static class RequestResult extends Model {
        }

        public Repository() {
            super("professional", Professional.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String base = "/" + getNameForRestUrl();
            // Each entry maps getClassName() plus the method name to a route; invokeStaticMethod
            // looks the route up by that same key, so the method names here and in the calls below
            // must match.
            contract.addItem(new RestContractItem(base + "/search", "POST"), getClassName() + ".search");
            contract.addItem(new RestContractItem(base + "/request", "POST"), getClassName() + ".request");
            // The :id segment is filled from the id parameter that stats puts in its map.
            contract.addItem(new RestContractItem(base + "/:id/stats", "GET"), getClassName() + ".stats");
            return contract;
        }

        /**
         * The professionals who work in the request's categories, with their distance to it.
         */
        public void search(Request request, String keyword, ListCallback<Professional> callback) {
            HashMap<String, Object> params = new HashMap<>();
            // The request goes through the library's Gson as a JSON tree, so it travels as a
            // nested object inside the body rather than as flat parameters.
            params.put("request", JsonUtil.getGson().toJsonTree(request));
            params.put("keyword", keyword);
            invokeStaticMethod("search", params, new JsonArrayParser<>(this, callback));
        }

        /**
         * Sends the request to every matching professional.
         */
        public void request(Request request, ObjectCallback<RequestResult> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("request", JsonUtil.getGson().toJsonTree(request));
            // A separate remoting repository named requestresult gives the parser a class to build
            // the answer into, since this repository builds Professional objects.
            invokeStaticMethod("request", params, new JsonObjectParser<>(new com.strongloop.android.remoting.Repository<>("requestresult", RequestResult.class), callback));
        }

        public void stats(String professionalId, ObjectCallback<Stats> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", professionalId);
            // Parsed the same way, through a repository of its own, into a Stats object; nothing
            // is stored on a Professional here, callers use setStats for that.
            invokeStaticMethod("stats", params, new JsonObjectParser<>(new com.strongloop.android.remoting.Repository<>("stats", Stats.class), callback));
        }


        @Override
        public void loginUser(String email, String password, final LoginCallback<Professional> callback) {
            super.loginUser(email, password, new LoginCallback<Professional>() {
                @Override
                public void onSuccess(AccessToken token, Professional currentUser) {
                    callback.onSuccess(token, currentUser);
                    // Posted sticky, after the caller's callback, so a screen that registers later
                    // still gets the signed-in professional.
                    EventBus.getDefault().postSticky(new ReloadUserEvent(currentUser));
                    // Device registration and crash-report identity both use the id's string form.
                    InstallationService.registerDevice(getApplicationContext(), currentUser.getId().toString());

                    Crashlytics.setUserIdentifier(currentUser.getId().toString());
                    Crashlytics.setUserEmail(currentUser.getEmail());
                    Crashlytics.setUserName(currentUser.getName());
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        @Override
        public void logout(final VoidCallback callback) {
            super.logout(new VoidCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                    // A sticky null user replaces the sticky one posted at login, so screens
                    // registering later see that nobody is signed in.
                    EventBus.getDefault().postSticky(new ReloadUserEvent(null));
                    InstallationService.disableDevice(getApplicationContext());
                    // Also ends the Facebook SDK's login session.
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
