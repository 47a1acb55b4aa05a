/*
 * Builds a suggestions query from the user's authentication token and the URL-encoded search text,
 * then hands the returned JSON array to the result handler's success or calls its failure. The
 * array is kept in processJSONArray on the background thread and reported from updateUI on the
 * main thread.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.User;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Suggests titles, authors and series containing the typed text, as [{title, type}].
 */
public class SearchSuggestionService extends DataService {

    private AppState appState;

    private User user;

    private String searchText;

    public SearchSuggestionService(AppState appState, User user, String searchText, ContextResultHandler<JSONArray> resultHandler) {
        super(resultHandler);

        this.appState = appState;
        this.user = user;
        this.searchText = searchText;
    }

    public String getRequestURL() {
        String url = null;

        // UTF-8 is a charset every Java platform supports, so the catch is not reached and the URL
        // is built. URLEncoder turns a space into a plus sign, so "red fox" becomes q=red+fox; a
        // null searchText throws a NullPointerException here.
        try {
            url = this.appState.buildMobileAPIRoot(null)
                    + "/suggestions.json?token=" + this.user.getAuthenticationToken()
                    + "&q=" + URLEncoder.encode(this.searchText, "UTF-8")
                    + "&platform=android";
        } catch (UnsupportedEncodingException ex) {
            // Do nothing
        }

        return url;
    }

    public void runRequest(URL url) {
        DataRequest<JSONArray> request = new DataRequest<JSONArray>(new DataHandler() {
            private JSONArray suggestions;

            public void processJSONArray(JSONArray jArray) {
                this.suggestions = jArray;
            }

            public void updateUI(boolean success) {
                // Only an array body sets suggestions, so any other reply reports failure.
                if (success && this.suggestions != null) {
                    getResultHandler().success(this.suggestions);
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
