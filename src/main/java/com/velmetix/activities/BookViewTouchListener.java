/*
 * Sends every touch on the book view to both the WebView and the page-flip gesture detector. When
 * a gesture ends or a second finger is down, it animates the WebView's horizontal offset back to
 * zero over 250 milliseconds, unless a page flip is running.
 */
package com.velmetix.activities;

import android.animation.ObjectAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class BookViewTouchListener implements View.OnTouchListener {

    private final BookViewActivity activity;
    private final GestureDetector gestureDetector;


    BookViewTouchListener(BookViewActivity activity, GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int pointerCount = event.getPointerCount();

        // getAction is not masked, so a second finger going down is caught by the pointer count
        // rather than by the action checks.
        if ((pointerCount > 1 || action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) &&
                !activity.pageFlipper.isFlipping()) {
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(activity.webView, "translationX",
                            activity.webView.getTranslationX(), 0);
            animator.setDuration(250);
            animator.start();
        }

        // Both handlers are called into separate variables, not short-circuited, so the gesture
        // detector sees every event even when the WebView consumes it.
        boolean uiGestureDetected = activity.webView.onTouchEvent(event);
        boolean flipDetected = this.gestureDetector.onTouchEvent(event);

        return uiGestureDetected || flipDetected;
    }
}
