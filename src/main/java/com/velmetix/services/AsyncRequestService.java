/*
 * Keeps DataService requests running in a service, grouped under string tags, so their results
 * outlive the Context that started them. startRequest wraps each request's result handler in
 * AsyncRequestResultHandler. detachRequests gives those handlers a null context so outcomes are
 * held. attachRequests gives them a new context, which replays a held outcome or restarts
 * progress. A request leaves its tag's list once its outcome reaches a handler with a context, and
 * clients reach the instance through RequestBinder.
 */
package com.velmetix.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncRequestService extends Service {
    
    /**
     * Lists emptied by finished requests stay in the map, so getTags can return tags with nothing
     * active; requestActiveForTag therefore checks for an empty list.
     */
    private Map<String, List<DataService>> activeRequests;

    private RequestBinder requestBinder = new RequestBinder();

    public class RequestBinder extends Binder {
        public AsyncRequestService getService() {
            return AsyncRequestService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activeRequests = new HashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return requestBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; a new instance
        // starts with an empty map from onCreate.
        return Service.START_STICKY;
    }

    public void startRequest(DataService request, String tag) {
        List<DataService> requests = activeRequests.get(tag);
        if (requests == null) {
            requests = new ArrayList<>();
            activeRequests.put(tag, requests);
        }
        requests.add(request);
        // The wrapper keeps the previous handler and is installed before start, so every callback
        // from the request passes through it.
        request.setResultHandler(new AsyncRequestResultHandler(request, request.getResultHandler(), tag));
        request.start();
    }

    public void detachRequests(String tag) {
        List<DataService> requests = activeRequests.get(tag);
        if (requests != null) {
            List<DataService> toDetach = new ArrayList<>(requests);
            for (DataService request : toDetach) {
                request.getResultHandler().setContext(null); 
            }
        }
    }

    public void attachRequests(Context context, String tag) {
        List<DataService> requests = activeRequests.get(tag);
        if (requests != null) {
            // Iterates over a copy because setContext can replay an outcome, and the replay
            // removes entries from this same list.
            List<DataService> toAttach = new ArrayList<>(requests);
            for (DataService request : toAttach) {
                request.getResultHandler().setContext(context); 
            }
        }
    }

    public boolean requestActiveForTag(String tag) {
        List<DataService> requests = activeRequests.get(tag);
        return requests != null && !requests.isEmpty();
    }

    public List<String> getTags() {
        return new ArrayList<>(activeRequests.keySet());
    }
    
    private class AsyncRequestResultHandler<T> extends ContextResultHandler<T> {
        
        private DataService dataService;
        private String tag;
        private ContextResultHandler handler;
        /**
         * Stays null until an outcome arrives while no context is attached; it is then set
         * together with hasResult and result.
         */
        private Boolean success;
        private boolean hasResult;
        private T result;
        
        public AsyncRequestResultHandler(DataService dataService, ContextResultHandler handler, String tag) {
            // Starts with the wrapped handler's context, so an outcome arriving before any detach
            // is forwarded at once.
            super(handler.getContext());
            this.dataService = dataService;
            this.handler = handler;
            this.tag = tag;
        }
        
        @Override
        public void setContext(Context context) {
            super.setContext(context);
            handler.setContext(context);
            
            // With a context, a held outcome is replayed through this wrapper's own methods, which
            // now forward it and remove the request; with nothing held, progress is shown again. A
            // null context stops progress. Each else binds to the nearest if, giving
            // success(result), success() or failure() for the three held cases.
            if (context != null) {
                if (success != null) {
                    if (success) if (hasResult) success(result);
                    else success();
                    else failure();
                }
                else startProgress();
            }
            else stopProgress();
        }
        
        @Override
        public void startProgress() {
            handler.startProgress();
        }
        
        @Override
        public void stopProgress() {
            handler.stopProgress();
        }
        
        @Override
        public void success() {
            // Forwards only while a context is attached; otherwise it records the outcome for
            // setContext to replay. success(T) and failure follow the same pattern.
            if (getContext() != null) {
                List<DataService> requests = activeRequests.get(tag);
                if (requests != null) {
                    requests.remove(dataService);
                }
                handler.success();
            }
            else {
                success = true;
            }
        }
        
        @Override
        public void success(T data) {
            if (getContext() != null) {
                List<DataService> requests = activeRequests.get(tag);
                if (requests != null) {
                    requests.remove(dataService);
                }
                handler.success(data);
            }
            else {
                success = true;
                hasResult = true;
                result = data;
            }
        }
        
        @Override
        public void failure() {
            if (getContext() != null) {
                List<DataService> requests = activeRequests.get(tag);
                if (requests != null) {
                    requests.remove(dataService);
                }
                handler.failure();
            }
            else {
                success = false;
            }
        }
    }
}
