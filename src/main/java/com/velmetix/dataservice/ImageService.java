/*
 * Downloads one image with a GET and decodes it at the display's density. Success receives an
 * ImageServiceResult; failure comes when the read fails or the bytes don't decode. Decoding runs
 * in processBytes on the background thread, and updateUI then reports on the main thread.
 */
package com.velmetix.dataservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.net.URL;

/**
 * Fetches one image and hands success(T) both the decoded bitmap and the raw bytes, which callers
 * store.
 */
public class ImageService extends DataService {

    private String imageURL;

    private DisplayMetrics displayMetrics;

    public static class ImageServiceResult {
        public Bitmap bitmap;
        public byte[] bitmapBytes;
    }

    public ImageService(String imageURL, DisplayMetrics displayMetrics, ContextResultHandler<ImageServiceResult> resultHandler) {
        super(resultHandler);

        this.imageURL = imageURL;
        this.displayMetrics = displayMetrics;
    }

    /**
     * Decodes stored bytes with default options, so unlike runRequest the bitmap is not tagged
     * with the display density; a null array throws a NullPointerException at bytes.length.
     */
    public static Bitmap convertCompressedByteArrayToBitmap(byte[] bytes) {
        return BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
    }

    public String getRequestURL() {
        return this.imageURL;
    }

    public void runRequest(URL url) {
        DataRequest<ImageServiceResult> request = new DataRequest<ImageServiceResult>(new DataHandler() {
            // One result per request: processBytes fills it before updateUI reads it.
            private ImageServiceResult result = new ImageServiceResult();

            public boolean processBytes(byte[] bytes) {
                // The bitmap is tagged with the display's density and not scaled, so it draws at
                // its own pixel size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = displayMetrics.densityDpi;
                options.inTargetDensity = displayMetrics.densityDpi;

                // The bytes are kept even when decoding fails, but updateUI then calls failure and
                // never passes them on.
                this.result.bitmapBytes = bytes;
                this.result.bitmap = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, options);

                // A null bitmap means the bytes were not a decodable image; returning false makes
                // DataRequest report failure.
                return this.result.bitmap != null;
            }

            public void updateUI(boolean success) {
                if (success) {
                    getResultHandler().success(this.result);
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
