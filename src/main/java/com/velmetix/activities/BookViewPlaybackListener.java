/*
 * Handles the playback button. It re-enables page flipping and highlighting, then returns to the
 * page at returnIndex if the reader had jumped away; otherwise it pauses or resumes according to
 * the playing flag.
 */
package com.velmetix.activities;

import android.view.View;

class BookViewPlaybackListener implements View.OnClickListener {

    private final BookViewActivity activity;

    BookViewPlaybackListener(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.flippable = true;
        activity.webView.loadUrl("javascript:setHighlightWords(true)");
        activity.webView.loadUrl("javascript:setHighlightSentences(true)");
        if (activity.jumped) {
            // jumpToPage gets false here, unlike the true passed from the contents list.
            activity.jumpToPage(activity.pages[activity.returnIndex], false);
        } else {
            if (activity.playing) {
                activity.pausePlayback();
            } else {
                activity.resumePlayback();
            }
        }
    }
}
