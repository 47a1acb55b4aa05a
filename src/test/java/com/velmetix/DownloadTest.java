/*
 * Drives downloads through the real shelf activity, the bound services and the scheduled jobs,
 * with the stub server answering requests. The first test signs a pupil in and starts a download
 * from the activity. It checks the shelf cell while the download is in progress, then runs the
 * pending jobs and checks the stored book, its pages and the files written to disk. The second
 * test stores books already marked as downloading whose contents URLs cannot be fetched or parsed.
 * It schedules the loading job, runs it repeatedly and checks that each book ends with three
 * failures.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.util.Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A signed-in pupil downloads a book; the loading job fetches its contents and files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadedBookIsLoadedWithItsFilesAndRenewStamp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppState appState = ((MyONApplication) app).getAppState();
        StubServer.ensureStarted();
        AppHost.start(app, true);
        AppHost.signIn(app, "anna", "apple1", 101);
        // Built after sign-in, which has already saved and selected the pupil as the active user.
        BookRepositoryActivity activity = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();

        activity.downloadBook(501);
        // Lets the download request finish and its result reach the main looper before the grid is
        // read.
        AppHost.waitForBackground(20000);
        GridView grid = activity.findViewById(R.id.book_grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        // The cell is built straight from the adapter, so its status text comes from the book data
        // as it is now.
        TextView status = grid.getAdapter().getView(0, null, grid).findViewById(R.id.bgi_title_status);
        assertEquals("Downloading", status.getText().toString().trim());
        AppHost.waitForBackground(20000);

        // At most ten job runs; a run may leave further jobs pending, and runJobs stops early once
        // none is left.
        AppHost.runJobs(app, 10);
        // The open shelf follows the loading job: the cell is ready, and a tap shows the book's details.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("", ((TextView) cell.findViewById(R.id.bgi_title_status)).getText().toString().trim());
        grid.performItemClick(cell, 0, 0);
        assertEquals("The Little Red Hen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Book book = appState.getBookWithID(501);
        assertTrue(book.getLoaded());
        assertFalse(book.getDownloading());
        // The renew stamp is in seconds, and the delta of 120 allows for the time the download
        // took.
        assertEquals(System.currentTimeMillis() / 1000, book.renewTimeStamp, 120);
        assertNotNull(book.getCroppedCover());
        // Four pages, so p0 is the first page and p3 the last, which are the pages checked below.
        assertEquals(4, book.getPagesCollection().size());
        File bookRoot = new File(app.getDir("Books", Context.MODE_PRIVATE), "book_501");
        for (String path : new String[] { "svg/p3.svg", "json/p3.json", "jpg/p0.jpg" }) {
            assertTrue(path, new File(bookRoot, path).length() > 0);
        }
        // Audio is checked in its own per-book directory, not under the book root.
        assertTrue(new File(app.getDir("audio_501", Context.MODE_PRIVATE), "p2.mp4").length() > 0);
    }

    @Test
    public void contentsThatCannotBeFetchedOrParsedCountAsFailuresUntilThirdStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppState appState = ((MyONApplication) app).getAppState();
        StubServer.ensureStarted();
        AppHost.start(app, true);
        // Book 1 points at contents that the server does not have; book 2 points at a file that
        // exists but is JSON rather than a contents document.
        saveDownloading(appState, 1, "A", "https://library.example.cn/content/none/contents.xml");
        saveDownloading(appState, 2, "B", "https://library.example.cn/content/hen501/p1.json");

        // No activity is built here, so the loading job is scheduled directly.
        Util.scheduleJob(app);
        // Up to twenty job runs leave room for repeated attempts on both books, and runJobs stops
        // earlier if nothing is pending.
        AppHost.runJobs(app, 20);

        for (int id = 1; id <= 2; id++) {
            Book book = appState.getBookWithID(id);
            // After three failures the book is left neither downloading nor loaded.
            assertEquals(3, book.contentXmlFailureCount);
            assertFalse(book.getDownloading());
            assertFalse(book.getLoaded());
        }
    }

    /**
     * Stores a book already flagged as downloading, with the given contents URL, for the loading
     * job to act on.
     */
    private static void saveDownloading(AppState appState, int id, String title, String contentsURL) {
        Book book = new Book();
        book.setBookID(id);
        book.setTitle(title);
        book.setDemo(false);
        book.setHidden(false);
        book.setDownloading(true);
        book.setContentsURL(contentsURL);
        appState.saveBook(book);
    }
}
