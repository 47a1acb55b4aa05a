/*
 * Builds the shelf activity over books written straight into the app's store and drives it by
 * clicking the grid and dialog buttons. It then checks dialogs, started activities, stored data,
 * files and cover images. All helpers share one application and store. saveBook writes a book with
 * a renew time in seconds and marks it short of storage when it has no cover. click performs an
 * item click and returns the newest alert dialog, and press clicks a dialog button; both idle the
 * main looper so the resulting work is done before the assertions.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.activities.BookViewActivity;
import com.velmetix.activities.adapters.BookThumbnailAdapter;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookOpenedStatistic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A book on the shelf is opened (info dialog, Read, Delete) or refused; its thumbnail. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBookTest {
    /**
     * Seconds since the epoch, taken once when the class loads, so renew times can be set whole
     * days back from it.
     */
    private static final int NOW = (int) (System.currentTimeMillis() / 1000);
    private static final int DAY = 86400;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppState appState = ((MyONApplication) app).getAppState();

    @Test
    public void loadedBookShowsInfoReadsAndDeletesOrHidesWithUnsyncedStatistics() throws Exception {
        // Both books are loaded and renewed now; only book 2 gets an unsynced opened statistic.
        saveBook(1, "Apples", true, NOW, null);
        saveBook(2, "Bears", true, NOW, null);
        BookOpenedStatistic statistic = new BookOpenedStatistic();
        statistic.setBook(appState.getBookWithID(2));
        statistic.setOpenedTime(new Date());
        statistic.setSynced(false);
        appState.saveBookOpenedStatistic(statistic);
        File svg = writeFile(new File(app.getDir("Books", Context.MODE_PRIVATE), "book_1/svg/p1.svg"));
        File audio = writeFile(new File(app.getDir("audio_1", Context.MODE_PRIVATE), "p1.mp4"));
        GridView grid = shelf(true);

        AlertDialog dialog = click(grid, 0);
        assertEquals("Apples", Shadows.shadowOf(dialog).getTitle().toString());
        // The positive button asks the activity to start the viewer with the book's ID as the
        // bookID extra.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent read = Shadows.shadowOf((BookRepositoryActivity) grid.getContext()).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(1, read.getIntExtra("bookID", 0));

        // The negative button on book 1, which has no unsynced statistic, deletes its stored row
        // and its svg and audio files, leaving one book on the shelf.
        press(click(grid, 0), AlertDialog.BUTTON_NEGATIVE);
        assertNull(appState.getBookWithID(1));
        assertFalse(svg.exists() || audio.exists());
        assertEquals(1, grid.getAdapter().getCount());

        // Book 2, now at position 0, has an unsynced statistic, so the same button keeps its row
        // but flags it hidden, and the shelf drops it.
        press(click(grid, 0), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(appState.getBookWithID(2).getHidden());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void failedOrOfflineExpiredBooksAreRefused() throws Exception {
        Book failed = saveBook(1, "A failed", true, NOW, null);
        // Three contents failures make the shelf refuse the book even though it is loaded and
        // renewed now.
        failed.contentXmlFailureCount = 3;
        appState.saveBook(failed);
        // B was renewed 41 days ago and C 40.5 days ago, one day and half a day past 40 days.
        saveBook(2, "B expired", true, NOW - 41 * DAY, null);
        saveBook(3, "C nearly", true, NOW - 40 * DAY - DAY / 2, null);
        GridView grid = shelf(true);
        String refused = "This book has expired. Please connect to Wi-Fi while using the myON app to renew.";

        // A refused click shows the expired message, while an accepted one shows the info dialog
        // titled with the book.
        assertEquals(refused, Shadows.shadowOf(click(grid, 0)).getMessage().toString());
        // While online, the 41-day-old book still opens.
        assertEquals("B expired", Shadows.shadowOf(click(grid, 1)).getTitle().toString());
        AppHost.setNetwork(app, false);
        // Offline, the same book is refused, while the 40.5-day-old one still opens.
        assertEquals(refused, Shadows.shadowOf(click(grid, 1)).getMessage().toString());
        assertEquals("C nearly", Shadows.shadowOf(click(grid, 2)).getTitle().toString());
        // Opening the expired book while online left its renew stamp unchanged.
        assertEquals(NOW - 41 * DAY, appState.getBookWithID(2).renewTimeStamp);
    }

    @Test
    public void thumbnailsShowCoversGreyWhenUnreadableOfflineAndNoSpacePlaceholder() throws Exception {
        // Book 1 is loaded with a cover, book 2 is not loaded but has a cover, and book 3 has no
        // cover, so saveBook marks it short of storage.
        saveBook(1, "A", true, NOW, pngCover());
        saveBook(2, "B", false, 0, pngCover());
        saveBook(3, "C", false, 0, null);
        GridView grid = shelf(false);

        assertNull(cover(grid, 0).getDrawable().getColorFilter());
        // The 6 matches the height of the 4 x 6 PNG, so the stored bytes are shown as decoded.
        assertEquals(6, cover(grid, 0).getDrawable().getIntrinsicHeight());
        // Offline, a book that is not loaded is greyed by a colour filter.
        assertNotNull(cover(grid, 1).getDrawable().getColorFilter());
        // A book with no cover that is short of storage shows the not-enough-space drawable.
        assertEquals(R.drawable.not_enough_space, Shadows.shadowOf(cover(grid, 2).getDrawable()).getCreatedFromResId());
        AppHost.setNetwork(app, true);
        // Back online, the unloaded cover has no filter; cover() builds a fresh cell each time, so
        // the change shows at once.
        assertNull(cover(grid, 1).getDrawable().getColorFilter());
    }

    @Test
    public void aRecycledCellShowsNoOtherBooksCover() throws Exception {
        // The server is started because book A's cover has to be fetched from its URL.
        StubServer.ensureStarted();
        Book pending = saveBook(1, "A", true, NOW, null);
        // A has no stored cover and is not short of storage, only a cover URL, so its cell has to
        // load the image in the background.
        pending.setInsufficientStorage(false);
        pending.setCroppedCoverURL("https://library.example.cn/images/cover_501_crop.jpg");
        appState.saveBook(pending);
        saveBook(2, "B", true, NOW, pngCover());
        // Read before the shelf opens, whose own grid may store A's cover before this adapter asks.
        List<Book> books = appState.getBookList(false, "title");
        GridView grid = shelf(true);
        // A separate adapter over the same list, so its cells are not shared with the shelf's own
        // grid.
        BookThumbnailAdapter adapter = new BookThumbnailAdapter(books, (BookRepositoryActivity) grid.getContext());

        // Builds B's cell, then reuses that cell for A, as a scrolling grid recycles views.
        View cell = adapter.getView(1, null, grid);
        ImageView cover = cell.findViewById(R.id.bgi_cover_view);
        adapter.getView(0, cell, grid);
        // A's cover has not arrived yet, so B's image must not remain in the recycled cell.
        assertNull(cover.getDrawable());
        // Back to B: once background work finishes, A's late image must not replace B's cover.
        adapter.getView(1, cell, grid);
        Drawable own = cover.getDrawable();
        AppHost.waitForBackground(20000);
        assertSame(own, cover.getDrawable());
    }

    /** A 4 x 6 cover, as the stored cover bytes of a book. */
    public static byte[] pngCover() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 4 x 6 pixels, so a cover's intrinsic height of 6 shows these bytes were decoded
        // unchanged.
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private GridView shelf(boolean online) {
        // Hosts the services before the activity is built through its full lifecycle; only its
        // grid is returned.
        AppHost.start(app, online);
        return Robolectric.buildActivity(BookRepositoryActivity.class).setup().get().findViewById(R.id.book_grid_view);
    }

    private static AlertDialog click(GridView grid, int position) {
        // No view is passed, and the position doubles as the item id.
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        // Returns the most recently shown dialog, which is one from an earlier click if this click
        // showed none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ImageView cover(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.bgi_cover_view);
    }

    private static File writeFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] { 1 });
        return file;
    }

    private Book saveBook(int id, String title, boolean loaded, int renewed, byte[] cover) {
        Book book = new Book();
        book.setBookID(id);
        book.setTitle(title);
        book.setDemo(false);
        book.setHidden(false);
        book.setLoaded(loaded);
        book.renewTimeStamp = renewed;
        book.setCroppedCover(cover);
        // Books without a cover are marked short of storage, the state the shelf shows with its
        // placeholder drawable.
        book.setInsufficientStorage(cover == null);
        appState.saveBook(book);
        return book;
    }
}
