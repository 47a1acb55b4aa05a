/*
 * When the contents popup closes, re-enabling the contents button is posted to the current
 * thread's looper to run 100 milliseconds later rather than at once.
 */
package com.velmetix.activities;

import android.os.Handler;
import android.widget.PopupWindow;

class BookViewContentsDismissListener implements PopupWindow.OnDismissListener {

    final BookViewContentsButtonListener owner;

    BookViewContentsDismissListener(BookViewContentsButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        Handler handler = new Handler();
        handler.postDelayed(new BookViewContentsDismissRunnable(this), 100);
    }
}
