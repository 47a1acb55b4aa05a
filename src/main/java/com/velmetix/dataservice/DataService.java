/*
 * Base for every API call. start builds a URL from getRequestURL. If that fails, the result
 * handler is told of failure and nothing else happens. Otherwise progress is started and
 * runRequest is given the URL. Subclasses supply both abstract methods, and the result handler may
 * be null.
 */
package com.velmetix.dataservice;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class DataService {

    private ContextResultHandler resultHandler;

    public DataService(ContextResultHandler resultHandler) {
        super();

        this.resultHandler = resultHandler;
    }

    public ContextResultHandler getResultHandler() {
        return this.resultHandler;
    }

    public void setResultHandler(ContextResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void start() {
        URL requestURL = null;

        try {
            // For example, the empty string BookListService returns without an active user lands
            // in the catch block.
            requestURL = new URL(getRequestURL());
        } catch (MalformedURLException ex) {
            if (getResultHandler() != null) {
                getResultHandler().failure();
            }
        }

        // A bad URL therefore leads to exactly one failure call, with no startProgress and no
        // request.
        if (requestURL != null) {
            if (getResultHandler() != null) {
                getResultHandler().startProgress();
            }

            runRequest(requestURL);
        }
    }

    public abstract String getRequestURL();

    public abstract void runRequest(URL url);
}
