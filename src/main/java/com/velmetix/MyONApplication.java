package com.velmetix;

import android.app.Application;

import com.velmetix.model.AppState;
import com.velmetix.model.DatabaseHelper;

/**
 * Holds the one AppState (and its DatabaseHelper) that activities and services share.
 */
public class MyONApplication extends Application {

    private AppState appState;

    @Override
    public void onCreate() {
        super.onCreate();

        this.appState = new AppState(this, new DatabaseHelper(this));
    }

    public AppState getAppState() {
        return this.appState;
    }
}
