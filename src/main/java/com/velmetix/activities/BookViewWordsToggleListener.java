/*
 * Passes the word-highlighting checkbox state to the web page by loading a javascript: URL that
 * calls setHighlightWords with true or false.
 */
package com.velmetix.activities;

import android.widget.CompoundButton;

class BookViewWordsToggleListener implements CompoundButton.OnCheckedChangeListener {

    private final BookViewActivity activity;

    BookViewWordsToggleListener(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        String url = "javascript:setHighlightWords(" + (checked ? "true" : "false") + ")";
        activity.webView.loadUrl(url);
    }
}
