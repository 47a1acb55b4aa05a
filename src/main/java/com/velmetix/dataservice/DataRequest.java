package com.velmetix.dataservice;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its URL off the main thread and hands the body to the DataHandler: a JSON object or array
 * to processJSONObject or processJSONArray, anything else to processBytes. updateUI then runs on
 * the main thread; a failed read or a JSONException counts as failure. T names what the handler
 * produces.
 *
 * The parameters are declared as Object rather than URL: a caller holding a raw DataRequest passes
 * an Object[] to execute, which a URL[] parameter would reject with a ClassCastException.
 */
public class DataRequest<T> extends AsyncTask<Object, Void, Boolean> {

    private DataHandler handler;
    private String contentType;
    private byte[] body;

    public DataRequest(DataHandler handler) {
        this(handler, null, null);
    }

    /**
     * POSTs body, of the given content type, instead of a GET.
     */
    public DataRequest(DataHandler handler, String contentType, byte[] body) {
        this.handler = handler;
        this.contentType = contentType;
        this.body = body;
    }

    @Override
    protected Boolean doInBackground(Object... urls) {
        // The first argument must be a URL or this throws ClassCastException; any further
        // arguments are ignored.
        byte[] result = new URLReader((URL) urls[0], this.contentType, this.body).read();

        if (result == null) {
            return false;
        }

        try {
            // Only the first byte is checked, so leading whitespace or a byte-order mark sends
            // JSON to processBytes, and so does an empty body.
            if (result.length > 0 && result[0] == '{') {
                this.handler.processJSONObject(new JSONObject(new String(result, StandardCharsets.UTF_8)));
            } else if (result.length > 0 && result[0] == '[') {
                this.handler.processJSONArray(new JSONArray(new String(result, StandardCharsets.UTF_8)));
            } else {
                // Only the bytes path gives its own verdict; the JSON handlers report failure by
                // throwing JSONException.
                return this.handler.processBytes(result);
            }
        } catch (JSONException e) {
            Log.d("myON", "DataRequest: " + e.getMessage());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, after doInBackground has returned.
        this.handler.updateUI(success);
    }
}
