/*
 * Drives the category browser against the server StubServer starts. The shelf's menu opens the top
 * level, and taps descend through child categories to a leaf's books. Each finished activity's
 * result is then handed back up the chain until the shelf downloads the pick. The static helpers
 * open the next started activity, read the grid's titles, draw a cell and tap one, and several of
 * them wait for background work before returning. The other tests check the tree
 * CategoryListService stores and how BookCategoryAdapter binds covers to reused cells.
 */
package com.velmetix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.velmetix.AppHost;
import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.StubServer;
import com.velmetix.activities.adapters.BookCategoryAdapter;
import com.velmetix.dataservice.CategoryListService;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookParcel;
import com.velmetix.model.Category;
import com.velmetix.model.DatabaseHelper;
import com.velmetix.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Browse the catalogue from the shelf's menu down to a leaf's books, and pick one for the shelf. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    Application app;
    AppState appState;
    User user;

    @Before
    public void signIn() throws Exception {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        appState = ((MyONApplication) app).getAppState();
        AppHost.start(app, true);
        user = AppHost.signIn(app, "anna", "apple1", 101);
    }

    @Test
    public void browseToALeafAndPickABookForTheShelf() throws Exception {
        BookRepositoryActivity shelf = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();
        Menu menu = shadowOf(shelf).getOptionsMenu();
        // Picks the item by its title rather than by its index.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals("Catalogue")) {
                shelf.onOptionsItemSelected(menu.getItem(i));
            }
        }
        BookCategoryActivity top = open(BookCategoryActivity.class, shelf);
        assertEquals(List.of("Animals", "Sports"), titles(top));
        ImageView cover = showFirst(top);
        assertNotNull(cover.getDrawable());
        // Drawing the first cover is expected to store the fetched image on category 10.
        assertNotNull(appState.getCategoryWithID(10).getImage());

        tap(top, 0);
        BookCategoryActivity animals = open(BookCategoryActivity.class, top);
        assertEquals(List.of("Farm Animals", "Wild Animals"), titles(animals));
        tap(animals, 0);
        BookCategoryActivity farm = open(BookCategoryActivity.class, animals);
        assertEquals(List.of("The Little Red Hen"), titles(farm));
        assertNotNull(showFirst(farm).getDrawable());

        // Tapping a book in a leaf finishes that activity instead of opening another one.
        tap(farm, 0);
        assertTrue(farm.isFinishing());
        // Results travel back one level at a time, from leaf to Animals to top to shelf. The
        // download starts only once the shelf has the result, leaving book 501 downloading with
        // one job pending.
        sendBack(farm, animals);
        sendBack(animals, top);
        sendBack(top, shelf);
        AppHost.waitForBackground(20000);
        Book book = appState.getBookWithID(501);
        assertTrue(book.getDownloading());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void theTreeLinksEachChildToItsParentOnceInTheUsersLanguage() throws Exception {
        // Refreshing twice, the second time in Spanish, must not duplicate links. The tree has
        // three links, Animals to its two children and Sports to its one, so a duplicated set
        // would count six.
        refresh();
        user.setDefaultLanguage("es");
        refresh();
        assertEquals(3, new DatabaseHelper(app).getCategoryRelationshipDao().countOf());
        List<Category> top = appState.getTopLevelCategoryList();
        assertEquals("Animales", top.get(0).getTitle());
        assertFalse(top.get(0).getLeaf());
        List<Category> children = appState.getChildCategoryList(top.get(1));
        assertEquals(1, children.size());
        assertEquals("Béisbol", children.get(0).getTitle());
        assertTrue(children.get(0).getLeaf());
        // A leaf has no child categories.
        assertTrue(appState.getChildCategoryList(children.get(0)).isEmpty());
    }

    @Test
    public void aRecycledCellShowsOnlyTheCoverOfTheCategoryItNowHolds() throws Exception {
        BookCategoryActivity top = Robolectric.buildActivity(BookCategoryActivity.class).setup().get();
        AppHost.waitForBackground(20000);
        List<Category> categories = appState.getTopLevelCategoryList();
        // Clearing each stored image makes the adapter fetch the covers, so a fetch can still be
        // running when a cell is reused.
        for (Category category : categories) {
            category.setImage(null);
        }
        BookCategoryAdapter adapter = new BookCategoryAdapter(categories, top);
        // With no convertView the adapter inflates a new cell, and the rebinding below reuses that
        // same cell.
        View cell = adapter.getView(0, null, null);
        ImageView cover = cell.findViewById(R.id.bcgi_cover_view);
        AppHost.waitForBackground(20000);
        assertNotNull(cover.getDrawable());

        // The second category's cover is still to come: the cell shows none, and once the cell is
        // back on the first category, the late cover does not replace it.
        adapter.getView(1, cell, null);
        assertNull(cover.getDrawable());
        adapter.getView(0, cell, null);
        Drawable own = cover.getDrawable();
        AppHost.waitForBackground(20000);
        assertSame(own, cover.getDrawable());
    }

    private void refresh() throws Exception {
        new CategoryListService(user, appState, new ContextResultHandler(app)).start();
        AppHost.waitForBackground(20000);
    }

    /**
     * Takes the intent that the previous activity started for a result, checks its target class,
     * and builds that activity from it, so its extras arrive as in a real start.
     */
    static <T extends Activity> T open(Class<T> type, Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.waitForBackground(20000);
        return activity;
    }

    /**
     * Grid items are Category objects on inner levels and BookParcel objects at a leaf; any other
     * type would fail the cast.
     */
    static List<String> titles(Activity activity) throws Exception {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.book_grid_view)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof Category ? ((Category) item).getTitle()
                    : ((BookParcel) item).getTitle());
        }
        return titles;
    }

    /** Draws the grid's first cell as the grid does, letting its cover arrive. */
    static ImageView showFirst(Activity activity) throws Exception {
        GridView grid = activity.findViewById(R.id.book_grid_view);
        ImageView cover = grid.getAdapter().getView(0, null, grid).findViewById(R.id.bcgi_cover_view);
        AppHost.waitForBackground(20000);
        return cover;
    }

    static void tap(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.book_grid_view);
        // Passes a null view, with the position doubling as the item ID.
        grid.performItemClick(null, position, position);
    }

    /** Delivers a finished activity's result to the activity that started it. */
    static void sendBack(Activity from, Activity to) {
        ShadowActivity shadow = shadowOf(from);
        // from.getIntent() serves as the request intent, which lets Robolectric match the result
        // to the matching startActivityForResult call.
        shadowOf(to).receiveResult(from.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
