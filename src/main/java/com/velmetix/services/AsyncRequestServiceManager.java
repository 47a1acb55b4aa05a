/*
 * Connects one Context to AsyncRequestService. start starts and binds the service, startRequest
 * forwards requests or queues them until the connection arrives, and stop detaches this manager's
 * tags and unbinds. On connection it adopts service tags beginning with tagPrefix and attaches
 * them to its context so held results are delivered. It then notifies listeners and starts queued
 * requests. A later manager with the same prefix can thus pick up requests an earlier one started.
 */
package com.velmetix.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velmetix.dataservice.DataService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class AsyncRequestServiceManager {

    private AsyncRequestService asyncRequestService;
    /**
     * Cleared by stop, so listeners must be added again after each restart.
     */
    private Set<ServiceListener> serviceListeners;
    private boolean asyncServiceBound;
    /** Set while a bind asked for in start() is held, connected or not, until stop() undoes it. */
    private boolean asyncServiceBindRequested;
    /**
     * Tags this manager started or adopted; stop does not clear it, so later connections attach
     * them again.
     */
    private Set<String> requestTags;
    private Queue<RequestTagPair> requestQueue;
    private Context context;
    private String tagPrefix;

    public interface ServiceListener {
        void onServiceConnected();
    }

    private class RequestTagPair {
        public DataService request;
        public String tag;

        public RequestTagPair(DataService request, String tag) {
            this.request = request;
            this.tag = tag;
        }
    }

    public AsyncRequestServiceManager(Context context, String tagPrefix) {
        this.context = context;
        this.tagPrefix = tagPrefix;
        requestTags = new HashSet<>();
        requestQueue = new LinkedList<>();
        serviceListeners = new HashSet<>();
    }

    /**
     * When already connected the listener is called at once; otherwise it is called on the next
     * connection.
     */
    public void addServiceListener(ServiceListener listener) {
        serviceListeners.add(listener);
        if (asyncServiceBound) {
            listener.onServiceConnected();
        }
    }

    public void start() {
        Intent bindIntent = new Intent(context, AsyncRequestService.class);
        // Starting as well as binding keeps the service running after unbind, so requests continue
        // while no client is bound.
        context.startService(bindIntent);
        asyncServiceBindRequested = context.bindService(bindIntent, asyncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void startRequest(DataService request, String tag) {
        if (asyncServiceBound) {
            requestTags.add(tag);
            asyncRequestService.startRequest(request, tag);
        }
        else {
            requestQueue.add(new RequestTagPair(request, tag));
        }
    }

    /**
     * Uses the service reference directly, which stays null until the first connection; a
     * ServiceListener callback is a point where it is set.
     */
    public boolean requestActiveForTag(String tag) {
        return asyncRequestService.requestActiveForTag(tag);
    }

    public void stop() {
        if (asyncServiceBound) {
            for (String tag : requestTags) {
                // Detaching before unbinding makes later outcomes wait in the service instead of
                // reaching this context.
                asyncRequestService.detachRequests(tag);
            }
            context.unbindService(asyncServiceConnection);
            asyncServiceBound = false;
        } else if (asyncServiceBindRequested) {
            // Not connected yet, or disconnected: the bind is still undone, so no connection
            // arrives later for this context.
            context.unbindService(asyncServiceConnection);
        }
        asyncServiceBindRequested = false;
        serviceListeners.clear();
    }

    private ServiceConnection asyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            AsyncRequestService.RequestBinder binder = (AsyncRequestService.RequestBinder) service;
            asyncRequestService = binder.getService();
            asyncServiceBound = true;

            // Gather up any request tags with this prefix created by another instance
            List<String> tags = asyncRequestService.getTags();
            for (String tag : tags) {
                if (tag.startsWith(tagPrefix)) {
                    requestTags.add(tag);
                }
            }

            // Associate the result handlers of pending requests with this instance's context.
            for (String tag : requestTags) {
                asyncRequestService.attachRequests(context, tag);
            }

            // Notify any listeners that we have successfully connected to the service.
            for (ServiceListener listener : serviceListeners) {
                // Listeners run before queued requests start, so requestActiveForTag called from a
                // listener does not yet see them.
                listener.onServiceConnected();
            }

            // Start any queued requests.
            RequestTagPair queuedRequest;
            while ((queuedRequest = requestQueue.poll()) != null) {
                requestTags.add(queuedRequest.tag);
                asyncRequestService.startRequest(queuedRequest.request, queuedRequest.tag);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept, but while unbound startRequest queues and stop does
            // not detach.
            asyncServiceBound = false;
        }
    };
}
