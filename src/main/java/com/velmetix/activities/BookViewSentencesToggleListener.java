/*
 * Passes the sentence-highlighting checkbox state to the web page by loading a javascript: URL
 * that calls setHighlightSentences with true or false.
 */
package com.velmetix.activities;

import android.widget.CompoundButton;

class BookViewSentencesToggleListener implements CompoundButton.OnCheckedChangeListener {

    final BookViewActivity activity;

    BookViewSentencesToggleListener(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        String url = "javascript:setHighlightSentences(" + (checked ? "true" : "false") + ")";
        activity.webView.loadUrl(url);
    }
}
