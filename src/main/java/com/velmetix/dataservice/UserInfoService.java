package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.User;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With a password, signs the user in with its username and building and stores the returned id
 * and token on it; without one (null), refreshes the user by its token. Either way the user's
 * fields are set from the answer.
 */
public class UserInfoService extends DataService {

    private User user;

    private AppState appState;

    private String password;

    public UserInfoService(User user, AppState appState, String password, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.user = user;
        this.appState = appState;
        this.password = password;
    }

    public String getRequestURL() {
        if (this.password != null) {
            return this.appState.buildMobileAPIRoot(null) + "/login.json";
        }

        return this.appState.buildMobileAPIRoot(null)
                + "/user.json?token=" + this.user.getAuthenticationToken()
                + "&platform=android";
    }

    public void runRequest(URL url) {
        DataHandler handler = new DataHandler() {
            public void processJSONObject(JSONObject jUser) throws JSONException {
                // Both paths run on the background thread.
                user.setPropertiesFromJSON(jUser);

                if (password != null) {
                    user.setUserID(jUser.getInt("user_id"));
                    user.setAuthenticationToken(jUser.getString("token"));
                } else {
                    // A refreshed user is saved here too: SyncService reloads the user from the
                    // database before it saves, which would otherwise undo these changes.
                    appState.saveUser(user);
                }
            }

            public void updateUI(boolean success) {
                if (success) {
                    getResultHandler().success();
                } else {
                    getResultHandler().failure();
                }
            }
        };

        DataRequest<Object> request;

        // Without a password it is a GET carrying the stored token; with one, the credentials go
        // in the POST body, not the URL.
        if (this.password == null) {
            request = new DataRequest<Object>(handler);
        } else {
            request = new DataRequest<Object>(handler, "application/x-www-form-urlencoded", buildLoginBody());
        }

        AsyncTaskInstrumentation.execute(request, url);
    }

    private byte[] buildLoginBody() {
        String body = "";

        try {
            // UTF-8 is always supported, so the catch never runs. The building ID is appended
            // without encoding.
            body = "username=" + URLEncoder.encode(this.user.getUsername(), "UTF-8")
                    + "&password=" + URLEncoder.encode(this.password, "UTF-8")
                    + "&building=" + this.user.getBuildingID()
                    + "&platform=android";
        } catch (UnsupportedEncodingException ex) {
            // Do nothing
        }

        return body.getBytes(StandardCharsets.UTF_8);
    }
}
