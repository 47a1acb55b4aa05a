package com.velmetix.activities;

import com.velmetix.services.AsyncRequestServiceManager;

/**
 * Sets up the category grid once the request service connects.
 */
class BookCategoryServiceListener implements AsyncRequestServiceManager.ServiceListener {

    private final BookCategoryActivity activity;

    BookCategoryServiceListener(BookCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected() {
        // Only set up the grid if no request tagged for this category is still active.
        String tag = "bookCategoryActivity" +
                         (activity.category != null ? activity.category.getCategoryID() : "");
        if (!activity.requestServiceManager.requestActiveForTag(tag)) {
            activity.setupGrid();
        }
    }
}
