package com.velmetix.activities;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.SearchView;

/**
 * Opens a typed search for the tapped suggestion, using the cursor built by
 * BookCategorySuggestionHandler.
 */
class BookCategorySuggestionListener implements SearchView.OnSuggestionListener {

    private final BookCategoryActivity activity;

    BookCategorySuggestionListener(BookCategoryActivity activity) {
        this.activity = activity;
    }

    /**
     * Fired after the user clicks on a search-suggestions-list item.
     *
     * @param position        (0-N)
     * @return  true if the event is handled, false otherwise
     */
    @Override
    public boolean onSuggestionClick(int position) {
        CursorAdapter adapter = activity.searchField.getSuggestionsAdapter();
        // Moves the adapter's cursor to the tapped row; its "title" and "type" columns must exist
        // or getColumnIndex returns -1.
        Cursor cursor = (Cursor)adapter.getItem(position);

        // Search for the clicked suggestion's title and type.
        Intent searchIntent = new Intent(activity, BookSearchActivity.class);
        String searchText = cursor.getString(cursor.getColumnIndex("title"));
        searchIntent.putExtra("searchText", searchText);
        String searchType = cursor.getString(cursor.getColumnIndex("type"));
        searchIntent.putExtra("searchType", searchType);
        activity.startActivity(searchIntent);
        return false;  // we did *not* handle the event
    }

    /**
     * Fired when a search-suggestions-list item is selected.
     *
     * @param position        (0-N)
     * @return  true if the event is handled, false otherwise
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;  // we did *not* handle the event
    }
}
