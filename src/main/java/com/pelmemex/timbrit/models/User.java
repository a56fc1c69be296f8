/*
 * Extends the LoopBack user model with profile fields and adds static helpers around the shared
 * user repository reached through LoopbackClient. getCurrent and hasCurrent read cached state,
 * while findCurrent and reloadUser fetch the user from the server and announce it with a
 * ReloadUserEvent. The nested Repository registers a loginSocial endpoint and wraps Facebook
 * login, email login and logout: once the backend call succeeds, the caller's callback runs first,
 * then a sticky ReloadUserEvent is posted and the device installation is registered or disabled,
 * and the login paths also fill in Crashlytics user details.
 */
package com.pelmemex.timbrit.models;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.services.EventService;
import com.pelmemex.timbrit.services.InstallationService;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class User extends com.strongloop.android.loopback.User {

    private String name;
    private String phone;
    private String address;
    private String details;
    private GeoPoint geopoint;
    private String province;
    private String locality;
    private ImageModel picture;
    private String pictureId;
    private Date createdAt;
    private Date updatedAt;
    private int notifications;

    public static final String anonymous = "anonymous";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Takes the timestamp as a string and stores the Date parsed by Helpers.fromGMTString;
     * setUpdatedAt works the same way.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = Helpers.fromGMTString(createdAt);
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = Helpers.fromGMTString(updatedAt);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public ImageModel getPicture() {
        return picture;
    }

    public void setPicture(ImageModel picture) {
        this.picture = picture;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    /**
     * Returns the user cached by the repository without a server call; the result can be null,
     * which reloadUser checks for.
     */
    public static User getCurrent() {
        return LoopbackClient.getInstance().getModels().getUserRepository().getCachedCurrentUser();
    }

    public static Object getCurrentUserId() {
        return LoopbackClient.getInstance().getModels().getUserRepository().getCurrentUserId();
    }

    public static void findCurrent(final ObjectCallback<User> callback) {
        LoopbackClient.getInstance().getModels().getUserRepository().findCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                // The caller's callback runs before the event is posted, and this event is not
                // sticky, so only subscribers already registered receive it; errors reach only the
                // callback and post nothing.
                callback.onSuccess(object);
                EventBus.getDefault().post(new ReloadUserEvent(object));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public static Boolean hasCurrent() {
        Object uid = LoopbackClient.getInstance().getModels().getUserRepository().getCurrentUserId();
        // An id whose string form is the literal "null" counts as no user, just like a real null.
        if (uid != null)
            return !uid.toString().equals("null");
        else return false;
    }

    public static void reloadUser() {
        // Refreshes only when a user is cached; both callbacks are empty, so the sole effect is
        // the ReloadUserEvent that findCurrent posts on success, and failures are dropped.
        if (User.getCurrent() != null)
            User.findCurrent(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {

                }

                @Override
                public void onError(Throwable t) {

                }
            });
    }

    public static class Repository extends UserRepository<User> {
        public Repository() {
            super("user", User.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }

        @Override
        public RestContract createContract() {
            // Adds POST /<rest name>/loginSocial under the name <class name>.loginSocial, which is
            // what invokeStaticMethod("loginSocial", ...) in loginFacebook resolves to.
            RestContract contract = super.createContract();
            contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/loginSocial", "POST"),
                    getClassName() + ".loginSocial");
            return contract;
        }

        public void loginFacebook(final String accessToken, final LoginCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            HashMap<String, Object> fbParams = new HashMap<>();

            fbParams.put("type", "facebook");
            fbParams.put("token", accessToken);
            // The request body is {"params": {"type": "facebook", "token": accessToken}}.
            params.put("params", fbParams);

            invokeStaticMethod("loginSocial", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The whole response is read as the access token, and it is set on the REST
                    // adapter first so that later requests carry it.
                    AccessToken token = getAccessTokenRepository().createObject(JsonUtil.fromJson(response));
                    getRestAdapter().setAccessToken(token.getId().toString());

                    JSONObject userJson = response.optJSONObject("user");
                    User user = null;
                    // The response may omit "user", so user can be null here and is passed as null
                    // to the callback, the tracking call and the event.
                    if (userJson != null) {
                        user = User.Repository.this.fromJson(userJson.toString());
                    }

                    // Stores the current user id and cached user directly, since this path does
                    // not go through the inherited loginUser; getCurrent and hasCurrent read these
                    // values.
                    setCurrentUserId(token.getUserId());
                    setCachedCurrentUser(user);

                    callback.onSuccess(token, user);

                    //Tracking facebook registro
                    EventService.trackRegisterUser(getApplicationContext(), user);
                    // Sticky, so subscribers that register after login still receive the signed-in
                    // user.
                    EventBus.getDefault().postSticky(new ReloadUserEvent(user));
                    InstallationService.registerDevice(getApplicationContext(), token.getUserId().toString());

                    Crashlytics.setUserIdentifier(token.getUserId().toString());
                    // The user id is always reported, while email and name are set only when a
                    // user object came back.
                    if (user != null) {
                        Crashlytics.setUserEmail(user.getEmail());
                        Crashlytics.setUserName(user.getName());
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        @Override
        public void loginUser(String email, String password, final LoginCallback<User> callback) {
            super.loginUser(email, password, new LoginCallback<User>() {
                @Override
                public void onSuccess(AccessToken token, User currentUser) {
                    // The caller is notified before the sticky event, device registration and
                    // Crashlytics details, which all use currentUser's id, email and name.
                    callback.onSuccess(token, currentUser);
                    EventBus.getDefault().postSticky(new ReloadUserEvent(currentUser));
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
                    // Posting a sticky event with a null user lets subscribers clear signed-in
                    // state, and LoginManager also ends the Facebook session.
                    EventBus.getDefault().postSticky(new ReloadUserEvent(null));
                    InstallationService.disableDevice(getApplicationContext());
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(Throwable t) {
                    // On failure none of the local cleanup runs: no event is posted, the
                    // installation stays registered and the Facebook session stays open.
                    callback.onError(t);
                }
            });
        }
    }

}
