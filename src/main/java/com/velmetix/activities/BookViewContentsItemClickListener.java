/*
 * Handles a tap on a table-of-contents entry. It looks up the page for that row in the contents
 * adapter, jumps the book view to it, clears the activity's flippable flag and closes the popup.
 * Closing the popup triggers the dismiss listener's delayed button re-enable.
 */
package com.velmetix.activities;

import android.view.View;
import android.widget.AdapterView;

import com.velmetix.activities.adapters.ContentsListAdapter;

class BookViewContentsItemClickListener implements AdapterView.OnItemClickListener {

    private final BookViewContentsButtonListener owner;
    private final ContentsListAdapter contentsAdapter;

    BookViewContentsItemClickListener(BookViewContentsButtonListener owner,
             ContentsListAdapter contentsAdapter) {
        this.owner = owner;
        this.contentsAdapter = contentsAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentsListAdapter.PageLabelPair rec = (ContentsListAdapter.PageLabelPair)contentsAdapter.getItem(position);
        owner.activity.jumpToPage(rec.page, true);
        // flippable stays false until the playback button sets it back to true.
        owner.activity.flippable = false;
        owner.activity.contentsPopup.dismiss();
    }
}
