package com.velmetix.activities;

import static com.velmetix.activities.CatalogueTest.open;
import static com.velmetix.activities.CatalogueTest.sendBack;
import static com.velmetix.activities.CatalogueTest.tap;
import static com.velmetix.activities.CatalogueTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velmetix.AppHost;
import com.velmetix.R;
import com.velmetix.ShelfBookTest;
import com.velmetix.StubServer;
import com.velmetix.activities.adapters.BookListAdapter;
import com.velmetix.model.BookParcel;
import com.velmetix.services.AsyncRequestServiceManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Search the catalogue with suggestions, and pick a found book for the shelf. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    Application app;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        AppHost.start(app, true);
        AppHost.signIn(app, "anna", "apple1", 101);
    }

    @Test
    public void suggestionsAndSubmitOpenTheSearchWhosePickGoesBack() throws Exception {
        BookCategoryActivity catalogue = Robolectric.buildActivity(BookCategoryActivity.class).setup().get();
        AppHost.waitForBackground(20000);
        catalogue.searchField.setQuery("hen", true);
        Intent submitted = shadowOf(catalogue).getNextStartedActivityForResult().intent;
        assertEquals("hen", submitted.getStringExtra("searchText"));
        assertNull(submitted.getStringExtra("searchType"));

        catalogue.searchField.setQuery("ben", false);
        AppHost.waitForBackground(20000);
        Cursor suggestions = catalogue.searchField.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        AutoCompleteTextView text = catalogue.searchField.findViewById(
                app.getResources().getIdentifier("android:id/search_src_text", null, null));
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        BookSearchActivity search = open(BookSearchActivity.class, catalogue);
        assertEquals("Ben Stone", search.searchText);
        assertEquals("author", search.searchType);
        assertEquals(List.of("Lions at Dusk"), titles(search));

        tap(search, 0);
        sendBack(search, catalogue);
        assertTrue(catalogue.isFinishing());
        BookParcel book = shadowOf(catalogue).getResultIntent().getParcelableExtra("book");
        assertEquals(502, (int) book.getBookID());
    }

    @Test
    public void noMatchShowsNoBooksAndSuggestionsWithoutATypeAreSkipped() throws Exception {
        Intent intent = new Intent(app, BookSearchActivity.class).putExtra("searchText", "zebra");
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
        AppHost.waitForBackground(20000);
        assertTrue(titles(search).isEmpty());

        BookCategoryActivity catalogue = Robolectric.buildActivity(BookCategoryActivity.class).setup().get();
        new BookCategorySuggestionHandler(new BookCategorySearchListener(catalogue, null), catalogue).success(
                new JSONArray("[{\"title\":\"Farm Tales\",\"type\":\"series\"},{\"title\":\"Hen\"},"
                        + "{\"title\":\"Ada Field\",\"type\":\"author\"}]"));
        Cursor cursor = catalogue.searchField.getSuggestionsAdapter().getCursor();
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals("1", cursor.getString(0));
        assertEquals("Ada Field (author)", cursor.getString(1));
    }

    @Test
    public void aFoundBooksCoverArrivingAfterItsRowWasRecycledIsNotShownThere() throws Exception {
        Intent intent = new Intent(app, BookSearchActivity.class).putExtra("searchText", "zebra");
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
        AppHost.waitForBackground(20000);
        BookParcel pending = new BookParcel();
        pending.setCroppedCoverURL("https://library.example.cn/images/cover_501_crop.jpg");
        BookParcel cached = new BookParcel();
        cached.setCroppedCover(ShelfBookTest.pngCover());
        BookListAdapter adapter = new BookListAdapter(List.of(pending, cached), search, search.requestServiceManager, "covers");

        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        Drawable own = ((ImageView) row.findViewById(R.id.bcgi_cover_view)).getDrawable();
        AppHost.waitForBackground(20000);
        assertSame(own, ((ImageView) row.findViewById(R.id.bcgi_cover_view)).getDrawable());
    }

    @Test
    public void aManagerStoppedBeforeItsServiceConnectsLeavesNoBinding() throws Exception {
        int bound = shadowOf(app).getBoundServiceConnections().size();
        AsyncRequestServiceManager manager = new AsyncRequestServiceManager(app, "quick");
        manager.start();
        manager.stop();
        ShadowLooper.idleMainLooper();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aSearchRunningWhileTheActivityIsRecreatedReachesTheNewOne() throws Exception {
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        Intent intent = new Intent(app, BookSearchActivity.class).putExtra("searchText", "lions");
        ActivityController<BookSearchActivity> controller =
                Robolectric.buildActivity(BookSearchActivity.class, intent).setup();
        BookSearchActivity old = controller.get();
        controller.recreate();
        network.runAll();
        ShadowLooper.idleMainLooper();
        assertNotSame(old, controller.get());
        assertNull(((GridView) old.findViewById(R.id.book_grid_view)).getAdapter());
        assertEquals(List.of("Lions at Dusk"), titles(controller.get()));
    }
}
