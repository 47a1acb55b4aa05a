/*
 * Toggles read-aloud muting in the book view. It swaps the button icon and switches the web page's
 * word and sentence highlighting off or on through javascript: URL calls.
 */
package com.velmetix.activities;

import android.view.View;

import com.velmetix.R;

class BookViewMuteListener implements View.OnClickListener {
    private final BookViewActivity activity;

    BookViewMuteListener(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.muted = !activity.muted;
        activity.muteButton.setImageResource(activity.muted ? R.drawable.read_aloud_btn : R.drawable
                .shush_btn);
        if (activity.muted) {
            activity.webView.loadUrl("javascript:setHighlightWords(false)");
            activity.webView.loadUrl("javascript:setHighlightSentences(false)");
            // Only muting calls resetPage; unmuting just turns highlighting back on and does not
            // resume playback here.
            activity.resetPage();
        } else {
            activity.webView.loadUrl("javascript:setHighlightWords(true)");
            activity.webView.loadUrl("javascript:setHighlightSentences(true)");
        }
    }
}
