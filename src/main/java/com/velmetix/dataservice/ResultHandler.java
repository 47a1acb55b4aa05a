package com.velmetix.dataservice;

/**
 * Callbacks a request reports to: progress around it, then success (with or without a result) or
 * failure.
 */
public abstract class ResultHandler<T> {

    public abstract void startProgress();

    public abstract void stopProgress();

    /**
     * Carries no result: used by requests with nothing to return, such as uploads and sign-in.
     */
    public abstract void success();

    public abstract void success(T object);

    public abstract void failure();
}
