package com.velmetix.activities;

import android.content.Intent;
import android.widget.SearchView;

import com.velmetix.dataservice.SearchSuggestionService;
import com.velmetix.model.AppState;
import com.velmetix.model.User;

/**
 * Routes search submissions to BookSearchActivity and requests suggestions as the text changes.
 */
class BookCategorySearchListener implements SearchView.OnQueryTextListener {

    final BookCategoryActivity activity;
    final AppState appState;

    BookCategorySearchListener(BookCategoryActivity activity, AppState appState) {
        this.activity = activity;
        this.appState = appState;
    }

    /**
     * Fired when a chunk of text is submitted in the text field (i.e. when
     * the Search button on the keyboard is pressed).
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent searchIntent = new Intent(activity, BookSearchActivity.class);
        searchIntent.putExtra("searchText", query);
        activity.startActivity(searchIntent);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;  // we did *not* handle the event
    }

    /**
     * Fired when the contents of the text field are changed.
     */
    @Override
    public boolean onQueryTextChange(String searchText) {
        // Create an async search request, on success show the suggestions

        User activeUser = appState.getActiveUser();
        BookCategorySuggestionHandler handler =
                new BookCategorySuggestionHandler(this, activity);
        SearchSuggestionService suggestionService =
                new SearchSuggestionService(appState, activeUser, searchText, handler);
        activity.requestServiceManager.startRequest(suggestionService, "bookCategoryActivity");
        return false;  // we did *not* handle the event
    }
}
