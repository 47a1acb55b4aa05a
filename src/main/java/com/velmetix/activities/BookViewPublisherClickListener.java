package com.velmetix.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.velmetix.dataservice.ImageService;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

class BookViewPublisherClickListener implements View.OnClickListener {

    final BookViewActivity activity;
    final ImageView publisherView;

    BookViewPublisherClickListener(BookViewActivity activity, ImageView publisherView) {
        this.activity = activity;
        this.publisherView = publisherView;
    }

    @Override
    public void onClick(View view) {
        // Visibility is read before it is changed, so isHidden reflects the state before this
        // click and decides whether the panel is opening.
        boolean isHidden = activity.copyrightView.getVisibility() == View.GONE;
        activity.pagerScroll.setVisibility(View.GONE);
        activity.copyrightView.setVisibility(isHidden ? View.VISIBLE : View.GONE);
        if (isHidden) {
            byte[] rawImage = activity.book.getPublisherImage();
            if (rawImage != null) {
                // Decoding goes through the instrumented BitmapFactory wrapper, which takes the
                // same arguments as BitmapFactory.decodeByteArray.
                Bitmap bMap = BitmapFactoryInstrumentation.decodeByteArray(rawImage, 0, rawImage.length);
                publisherView.setImageBitmap(bMap);
            }
            // A fetch starts only when no bytes are cached and a URL exists; with neither, the
            // view keeps whatever image it already had.
            if (rawImage == null && activity.book.getPublisherImageURL() != null) {
                // No cached image yet: fetch it from the publisher image URL.
                ImageService imageService =
                        new ImageService(activity.book.getPublisherImageURL(),
                                          activity.getResources().getDisplayMetrics(),
                                          new BookViewPublisherImageHandler(this, activity));
                activity.requestServiceManager.startRequest(imageService, "bookViewActivity");
            }
        }
    }
}
