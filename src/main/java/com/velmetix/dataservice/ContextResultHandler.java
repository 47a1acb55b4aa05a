/*
 * A result callback that carries an Android Context to overridable hooks. Subclasses override the
 * handle* methods, and startProgress, success and failure call them with the stored context. Every
 * outcome ends in stopProgress, which calls handleStopProgress only if startProgress ran since the
 * last stop. DataService.start calls startProgress only once it has a valid URL, so a failed URL
 * produces handleFailure without either progress hook.
 */
package com.velmetix.dataservice;

import android.content.Context;

public class ContextResultHandler<T> extends ResultHandler<T> {

    private Context context;

    /**
     * True between startProgress and the next stopProgress.
     */
    private boolean started;

    public ContextResultHandler(Context context) {
        super();

        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Methods that should be overwritten to perform actions -----------------------------------------------------------

    public void handleStartProgress(Context context) {
    }

    public void handleStopProgress(Context context) {
    }

    public void handleSuccess(Context context) {
    }

    public void handleSuccess(T object, Context context) {
    }

    public void handleFailure(Context context) {
    }

    // Progress tracking and ResultHandler methods ---------------------------------------------------------------------

    public void startProgress() {
        this.started = true;

        handleStartProgress(this.context);
    }

    /**
     * Stop is skipped when not started. For example, failure() without an earlier startProgress
     * calls handleFailure only, and a second stopProgress after one stop does nothing.
     */
    public void stopProgress() {
        if (this.started) {
            handleStopProgress(this.context);
        }

        this.started = false;
    }

    public void success() {
        // The outcome hook runs before the progress hook, so the progress indicator is still
        // considered started while the result is handled.
        handleSuccess(this.context);

        stopProgress();
    }

    public void success(T object) {
        handleSuccess(object, this.context);

        stopProgress();
    }

    public void failure() {
        handleFailure(this.context);

        stopProgress();
    }
}
