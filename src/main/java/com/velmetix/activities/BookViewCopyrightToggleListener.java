package com.velmetix.activities;

import android.view.View;

class BookViewCopyrightToggleListener implements View.OnClickListener {
    private final BookViewActivity activity;

    BookViewCopyrightToggleListener(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.copyrightView.setVisibility(View.GONE);
        int pagerScrollOn = activity.pagerScroll.getVisibility() == View.GONE ? View.VISIBLE :
                                    View.GONE;
        activity.pagerScroll.setVisibility(pagerScrollOn);
    }
}
