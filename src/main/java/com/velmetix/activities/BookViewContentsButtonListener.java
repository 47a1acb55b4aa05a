/*
 * Opens the table-of-contents popup for the book view. The first click builds a ListPopupWindow
 * over the activity's pages, stores it on the activity and wires its item-click and dismiss
 * listeners; later clicks show that stored popup again. The button stays disabled while the popup
 * is open and is re-enabled by the dismiss listener chain.
 */
package com.velmetix.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

import com.velmetix.activities.adapters.ContentsListAdapter;

class BookViewContentsButtonListener implements View.OnClickListener {

    final BookViewActivity activity;
    final ImageButton contentsButton;

    BookViewContentsButtonListener(BookViewActivity activity, ImageButton contentsButton) {
        this.activity = activity;
        this.contentsButton = contentsButton;
    }

    @Override
    public void onClick(View view) {
        // The popup is built only once, while the activity's field is still null; after that this
        // block is skipped.
        if (activity.contentsPopup == null) {
            ContentsListAdapter contentsAdapter = new ContentsListAdapter(activity.pages, activity);

            final ListPopupWindow contentsPopup = new ListPopupWindow(activity);
            activity.contentsPopup = contentsPopup;
            contentsPopup.setAnchorView(contentsButton);
            contentsPopup.setWidth(250);
            contentsPopup.setAdapter(contentsAdapter);
            contentsPopup.setOnItemClickListener(new BookViewContentsItemClickListener(this,
                    contentsAdapter));
            contentsPopup.setOnDismissListener(new BookViewContentsDismissListener(this));
        }

        activity.contentsPopup.show();

        // With the button disabled, a second tap cannot call show again while the popup is open.
        contentsButton.setEnabled(false);
    }
}
