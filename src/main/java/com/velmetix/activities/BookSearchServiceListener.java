package com.velmetix.activities;

import com.velmetix.services.AsyncRequestServiceManager;

/**
 * Sets up the search grid once the request service connects.
 */
class BookSearchServiceListener implements AsyncRequestServiceManager.ServiceListener {

    private final BookSearchActivity activity;

    BookSearchServiceListener(BookSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected() {
        // Only set up the grid if no request tagged for this search is still active.
        String tag = "bookSearchActivity" + activity.searchText +
                         (activity.searchType != null ? "_" + activity.searchType : "");
        if (!activity.requestServiceManager.requestActiveForTag(tag)) {
            activity.setupGrid();
        }
    }
}
