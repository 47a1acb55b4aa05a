/*
 * Callbacks passed to DataRequest. Every method has a default that does nothing, and processBytes
 * returns true without looking at the bytes, so a subclass overrides only the methods for the form
 * its response takes.
 */
package com.velmetix.dataservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHandler {

    public void processJSONObject(JSONObject jObject) throws JSONException {
    }

    public void processJSONArray(JSONArray jArray) throws JSONException {
    }

    public boolean processBytes(byte[] result) {
        return true;
    }

    public void updateUI(boolean success) {
    }
}
