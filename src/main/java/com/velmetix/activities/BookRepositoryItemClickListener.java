package com.velmetix.activities;

import android.view.View;
import android.widget.AdapterView;

import com.velmetix.model.Book;
import com.velmetix.util.AlertUtils;
import com.velmetix.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

/**
 * Opens, downloads, or refuses a tapped book depending on its failure count, renewal age and
 * network state.
 */
class BookRepositoryItemClickListener implements AdapterView.OnItemClickListener {

    final BookRepositoryActivity activity;

    BookRepositoryItemClickListener(BookRepositoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Book book = (Book)parent.getAdapter().getItem(position);

        // Seconds since the epoch; parseInt throws once this exceeds Integer.MAX_VALUE.
        int currentTimeInSec = Integer.parseInt(
                String.valueOf(TimeUnit.MILLISECONDS.toSeconds(
                        System.currentTimeMillis())));
        // Seconds since the last renewal, compared against renewTimeStamp which is also in
        // seconds.
        int timeDifference = currentTimeInSec - book.renewTimeStamp;


        // More than 40 whole days: e.g. 41 × 86400 = 3542400 seconds counts, 40 days plus some
        // hours does not. Expiry only blocks when offline.
        if (book.contentXmlFailureCount > 2 || // if book XML failed to download more than 2 times
                (book.renewTimeStamp != 0 //if the book has a renew stamp
                        &&  timeDifference/86400 > 40 // and this stamp is expired
                        && !NetworkUtils.haveNetworkConnection(activity.bookGridView.getContext()))) { // and network connection is not available


            // Book is not available since it is expired.
            AlertUtils.createAlertDialog(activity.bookGridView.getContext(),
                    "Not  available",
                    "This book has expired. Please connect to Wi-Fi while using the myON app to renew.",
                    null).show();
            // Refreshes so the grid reflects the unavailable state after the alert.
            activity.refreshBookGrid();

        } else {


            if (book.getLoaded()) {
                // The book has already been downloaded, so show information about it.
                activity.showBookInfo(book);

            } else {
                int bookID = book.getBookID();
                activity.downloadBook(bookID);
            }
        }
    }
}
