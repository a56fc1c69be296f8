/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. Login and logout of a User-based model. The current
 * user's id is kept per repository, so two kinds of account (two User-based models) stay apart.
 */
package com.strongloop.android.loopback;

import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserRepository<U extends User> extends ModelRepository<U> {

    public interface LoginCallback<U> {
        void onSuccess(AccessToken token, U currentUser);

        void onError(Throwable t);
    }

    private AccessTokenRepository accessTokenRepository;
    private U cachedCurrentUser;

    public UserRepository(String className, Class<U> userClass) {
        super(className, userClass);
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String base = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(base + "/login?include=user", "POST"), getClassName() + ".login");
        contract.addItem(new RestContractItem(base + "/logout", "POST"), getClassName() + ".logout");
        contract.addItem(new RestContractItem(base + "/reset", "POST"), getClassName() + ".reset");
        return contract;
    }

    public AccessTokenRepository getAccessTokenRepository() {
        if (accessTokenRepository == null) {
            accessTokenRepository = getRestAdapter().createRepository(AccessTokenRepository.class);
        }
        return accessTokenRepository;
    }

    public U createUser(String email, String password) {
        U user = createObject(new HashMap<String, Object>());
        user.setEmail(email);
        user.setPassword(password);
        return user;
    }

    public U getCachedCurrentUser() {
        return cachedCurrentUser;
    }

    public void setCachedCurrentUser(U user) {
        cachedCurrentUser = user;
    }

    public Object getCurrentUserId() {
        return getRestAdapter().preferences().getString(currentUserIdKey(), null);
    }

    protected void setCurrentUserId(Object id) {
        if (id == null) {
            getRestAdapter().preferences().edit().remove(currentUserIdKey()).apply();
        } else {
            getRestAdapter().preferences().edit().putString(currentUserIdKey(), id.toString()).apply();
        }
    }

    private String currentUserIdKey() {
        return getClassName() + ".currentUserId";
    }

    /**
     * Answers null when nobody is logged in with this repository.
     */
    public void findCurrentUser(final ObjectCallback<U> callback) {
        Object id = getCurrentUserId();
        if (id == null) {
            callback.onSuccess(null);
            return;
        }
        findById(id, new ObjectCallback<U>() {
            @Override
            public void onSuccess(U user) {
                cachedCurrentUser = user;
                callback.onSuccess(user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void loginUser(String email, String password, final LoginCallback<U> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AccessToken token = getAccessTokenRepository().createObject(JsonUtil.fromJson(response));
                getRestAdapter().setAccessToken(token.getId().toString());
                JSONObject userJson = response.optJSONObject("user");
                U user = userJson != null ? fromJson(userJson.toString()) : null;
                setCurrentUserId(token.getUserId());
                cachedCurrentUser = user;
                callback.onSuccess(token, user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Asks the server to send a password reset to email; an unknown email is an error.
     */
    public void reset(String email, final VoidCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        invokeStaticMethod("reset", params, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void logout(final VoidCallback callback) {
        invokeStaticMethod("logout", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                getRestAdapter().clearAccessToken();
                setCurrentUserId(null);
                cachedCurrentUser = null;
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
