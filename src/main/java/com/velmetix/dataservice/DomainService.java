/*
 * Asks the mobile API root built for the given domain for its domain list, then hands the JSON
 * array to the result handler's success or calls its failure. runRequest wraps a DataHandler in a
 * DataRequest: processJSONArray keeps the array on the background thread, and updateUI reports it
 * on the main thread.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.URL;

import org.json.JSONArray;

/**
 * Lists the domains a user can be linked to, as [{domain, title}], asked of the given domain.
 */
public class DomainService extends DataService {

    private AppState appState;

    private String domain;

    public DomainService(AppState appState, String domain, ContextResultHandler<JSONArray> resultHandler) {
        super(resultHandler);

        this.appState = appState;
        this.domain = domain;
    }

    public String getRequestURL() {
        return this.appState.buildMobileAPIRoot(this.domain) + "/domains.json?platform=android";
    }

    public void runRequest(URL url) {
        DataRequest<JSONArray> request = new DataRequest<JSONArray>(new DataHandler() {
            private JSONArray domains;

            public void processJSONArray(JSONArray jArray) {
                this.domains = jArray;
            }

            public void updateUI(boolean success) {
                // Only processJSONArray sets domains, so an object or other body reports failure
                // even when the read itself succeeded.
                if (success && this.domains != null) {
                    getResultHandler().success(this.domains);
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
