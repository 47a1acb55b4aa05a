/*
 * Stores three books and saves author as the sort preference. It then builds the shelf activity
 * and checks that the grid lists the titles in author order. It also checks that the options menu
 * holds the expected items. The helper saves each book as not a demo, not hidden and short of
 * storage, with no cover, so the shelf has only stored data to show.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.GridView;

import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app starts on the shelf, which lists the stored books in the stored sort order. */
@RunWith(RobolectricTestRunner.class)
public class ShelfStartTest {

    @Test
    public void startShowsStoredBooksInStoredOrderWithTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        AppState appState = ((MyONApplication) app).getAppState();
        // Titles and authors run in opposite orders, so the grid shows which key was used: by
        // author the order is Amy, Max, Zed, giving Bears, Cats, Apples.
        saveBook(appState, 1, "Apples", "Zed");
        saveBook(appState, 2, "Bears", "Amy");
        saveBook(appState, 3, "Cats", "Max");
        // commit writes synchronously, so the preference is stored before the activity reads it on
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SORT_ORDER_PREFERENCE_TAG, "author").commit();
        // Services are hosted before the activity is built, as the app binds them at start.
        AppHost.start(app, true);

        BookRepositoryActivity activity = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();

        GridView grid = activity.findViewById(R.id.book_grid_view);
        List<String> titles = new ArrayList<String>();
        // Items are read from the adapter as Book objects, so the order checked is the adapter's
        // own, not what any cell displays.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Book) grid.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(List.of("Bears", "Cats", "Apples"), titles);
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        // containsAll allows extra menu items and any order.
        assertTrue(items.containsAll(List.of("Link a pupil", "Users", "Language", "Sort", "Catalogue")));
    }

    private static void saveBook(AppState appState, int id, String title, String author) {
        Book book = new Book();
        book.setBookID(id);
        book.setTitle(title);
        book.setAuthor(author);
        book.setDemo(false);
        book.setHidden(false);
        book.setInsufficientStorage(true);
        appState.saveBook(book);
    }
}
