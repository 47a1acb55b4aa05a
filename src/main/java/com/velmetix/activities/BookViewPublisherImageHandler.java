/*
 * Receives the fetched publisher image. It stores the raw bytes on the open book and saves the
 * book through the application's shared AppState, so later clicks decode the cached copy instead
 * of fetching again. It then shows the decoded bitmap in the publisher view.
 */
package com.velmetix.activities;

import android.content.Context;

import com.velmetix.MyONApplication;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.ImageService;
import com.velmetix.model.AppState;

class BookViewPublisherImageHandler extends
                                    ContextResultHandler<ImageService.ImageServiceResult> {
    private final BookViewPublisherClickListener owner;

    BookViewPublisherImageHandler(BookViewPublisherClickListener owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void handleSuccess(ImageService.ImageServiceResult result, Context context) {
        MyONApplication application = (MyONApplication)owner.activity.getApplication();
        AppState appState = application.getAppState();
        // The bytes are set before saveBook so that the saved book includes them.
        owner.activity.book.setPublisherImage(result.bitmapBytes);
        appState.saveBook(owner.activity.book);
        owner.publisherView.setImageBitmap(result.bitmap);
    }
}
