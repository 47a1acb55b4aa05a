package com.velmetix.dataservice;

import android.util.Log;

import com.velmetix.util.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a URL with a GET, or with a POST when a body is given. Blocks, so it must run
 * off the main thread.
 */
public class URLReader {

    private URL url;
    private String contentType;
    private byte[] body;

    public URLReader(URL url) {
        this(url, null, null);
    }

    public URLReader(URL url, String contentType, byte[] body) {
        this.url = url;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Returns null on any failure, an HTTP status other than 200 included.
     */
    public byte[] read() {
        try {
            HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();

            if (this.body != null) {
                // Any non-null body, an empty one included, makes the request a POST.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", this.contentType);
                connection.setDoOutput(true);

                OutputStream out = connection.getOutputStream();
                out.write(this.body);
                out.close();
            }

            // The second getResponseCode call returns the stored status and does not send the
            // request again.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("myON", "URLReader: HTTP " + connection.getResponseCode() + " for " + this.url);
                return null;
            }

            // Reached only on status 200; other 2xx codes such as 204 also return null.
            return FileUtils.createByteArrayFromInputStream(connection.getInputStream());
        } catch (IOException e) {
            Log.d("myON", "URLReader: " + e.getMessage());
            return null;
        }
    }
}
