/*
 * Checks the upload of reading statistics and the user refresh that SyncService runs, against the
 * server StubServer starts on the loopback address. Each test signs users in through AppHost and
 * saves unsynced opened, page-read and closed statistics with the helpers at the end. It then sets
 * a sync going, waits for the background work, and reads back the server's record of uploads to
 * compare the JSON it received. Times go up in seconds, so a statistic saved at 1500 ms appears as
 * timestamp 1.5.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.dataservice.URLReader;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookClosedStatistic;
import com.velmetix.model.BookOpenedStatistic;
import com.velmetix.model.Page;
import com.velmetix.model.PageReadStatistic;
import com.velmetix.model.User;
import com.velmetix.services.SyncService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * One day in milliseconds, 86,400,000, which still fits in an int when cast for the
     * eligibility query.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private AppState appState;

    @Before
    public void setUp() {
        // The server must answer before AppHost.start. The AppState comes from the application so
        // that helpers and assertions read and write the same store.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        appState = ((MyONApplication) app).getAppState();
        AppHost.start(app, true);
    }

    /** The shelf starts and binds SyncService: one upload, synced flags, the user refreshed, restart. */
    @Test
    public void shelfSyncsStatisticsAndUser() throws Exception {
        User anna = AppHost.signIn(app, "anna", "apple1", 101);
        Book book = book(501);
        opened(anna, book, 1500);
        // 2500 ms is expected to go up as number_of_seconds 3, while 1499 ms in the next test goes
        // up as 1, so durations are rounded to the nearest second.
        read(anna, page(book, 1), 2500, 2500);
        // Of the two closings, only the finished one at 3500 ms is expected in the upload, so the
        // unfinished one at 4500 ms is the single closed statistic still unsynced afterwards.
        closed(anna, book, 3500, true);
        closed(anna, book, 4500, false);

        Robolectric.buildActivity(BookRepositoryActivity.class).setup();
        // Setting up the shelf is the only thing that starts a sync in this test, so this one wait
        // covers both the upload and the refresh.
        AppHost.waitForBackground(20000);

        List<JSONObject> uploads = uploadsWith(anna);
        assertEquals(1, uploads.size());
        // The keys are the book ID, then one array per kind of statistic. spread_id 1 comes from
        // the page set up with ordinal and number 1.
        assertEquals("{\"501\":{\"book_opened\":[{\"timestamp\":1.5}],\"page_read\":[{\"spread_id\":1,"
                + "\"number_of_seconds\":3,\"timestamp\":2.5}],\"book_closed\":[{\"timestamp\":3.5}]}}",
                uploads.get(0).getJSONObject(anna.getAuthenticationToken()).toString());
        // Zero pending opened and read statistics means each uploaded one was marked synced.
        assertEquals(0, appState.getBookOpenedStatisticsCount(anna, false));
        assertEquals(0, appState.getPageReadStatisticsCount(anna, false));
        assertEquals(1, appState.getBookClosedStatisticsCount(anna, false));

        User stored = appState.getUserWithID(1);
        assertNotNull(stored.getProfileImage());
        assertNotNull(stored.getLangJson());
        // Once synced, no user is eligible again within the day.
        assertTrue(appState.getSyncEligibleUsersDaily((int) DAY).isEmpty());

        SyncService service = SyncService.instance;
        assertEquals(R.drawable.download_notification,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // Takes every service start queued so far, so that the next one read after onDestroy can
        // only be the restart.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        service.onDestroy();
        // Runs what onDestroy posted to the main looper, which is where the restart is expected to
        // be requested.
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), restart.getComponent().getClassName());
    }

    /** Statistics are grouped per token and per book; nothing goes up when nothing is pending. */
    @Test
    public void uploadIsGroupedByTokenAndBook() throws Exception {
        User anna = AppHost.signIn(app, "anna", "apple1", 101);
        User ben = AppHost.signIn(app, "ben", "banana2", 101);
        // Stamping both users as synced now means neither is eligible under the daily rule,
        // leaving the upload as the work under test.
        syncedToday(anna);
        syncedToday(ben);
        Book hen = book(501);
        opened(anna, hen, 1500);
        opened(anna, hen, 2500);
        // Page 4 of book 502, read for 1499 ms and finished at 3500 ms, is expected under its own
        // book key as spread_id 4, number_of_seconds 1 and timestamp 3.5.
        read(anna, page(book(502), 4), 1499, 3500);
        closed(ben, hen, 4500, true);

        // AsyncTask.execute uses the serial executor, so this task holds it until the latch opens,
        // and the upload queued by syncUsers waits behind it.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
            }
        });
        SyncService.instance.syncUsers();
        opened(anna, hen, 5500); // saved while the upload waits its turn
        gate.countDown();
        AppHost.waitForBackground(20000);
        // The opening saved at 5500 ms stays pending: the upload carries only what was pending
        // when syncUsers was called, and marks only that as synced.
        assertEquals(1, appState.getBookOpenedStatisticsCount(anna, false));
        List<JSONObject> uploads = uploadsWith(anna);
        assertEquals(1, uploads.size());
        assertEquals("{\"501\":{\"book_opened\":[{\"timestamp\":1.5},{\"timestamp\":2.5}]},\"502\":{\"page_read\":"
                + "[{\"spread_id\":4,\"number_of_seconds\":1,\"timestamp\":3.5}]}}",
                uploads.get(0).getJSONObject(anna.getAuthenticationToken()).toString());
        // Ben's closing travels in the same upload, under his own token.
        assertEquals("{\"501\":{\"book_closed\":[{\"timestamp\":4.5}]}}",
                uploads.get(0).getJSONObject(ben.getAuthenticationToken()).toString());

        SyncService.instance.syncUsers();
        AppHost.waitForBackground(20000);
        // get(1) is anna's second upload in server order, and it holds only the 5500 ms opening.
        assertEquals("{\"501\":{\"book_opened\":[{\"timestamp\":5.5}]}}",
                uploadsWith(anna).get(1).getJSONObject(anna.getAuthenticationToken()).toString());
        // With nothing pending, any entry the third sync adds must hold at least one token, so no
        // empty upload is accepted.
        int before = readUploads().length();
        SyncService.instance.syncUsers();
        AppHost.waitForBackground(20000);
        JSONArray after = readUploads();
        for (int i = before; i < after.length(); i++) {
            assertTrue(after.getJSONObject(i).length() > 0);
        }
    }

    /** A refused upload leaves the statistics unsynced; a refresh failing online (not offline) removes the users. */
    @Test
    public void failuresKeepStatisticsAndRemoveUsersOnline() throws Exception {
        User anna = AppHost.signIn(app, "anna", "apple1", 101);
        User ben = AppHost.signIn(app, "ben", "banana2", 101);
        syncedToday(anna);
        syncedToday(ben);
        // The ghost user has ID 99 and a token that no sign-in produced; it gets an unsynced
        // opening of its own.
        User ghost = new User();
        ghost.setUserID(99);
        ghost.setUsername("ghost");
        ghost.setHidden(false);
        ghost.setActive(false);
        ghost.setAuthenticationToken("unknown");
        appState.saveUser(ghost);
        opened(anna, book(501), 1500);
        opened(ghost, book(502), 2500);

        SyncService.instance.syncUsers();
        // The network goes off right after the sync starts, so the refresh fails offline and all
        // three users are kept.
        AppHost.setNetwork(app, false);
        AppHost.waitForBackground(20000);
        assertEquals(3, appState.getUserList().size());

        AppHost.setNetwork(app, true);
        SyncService.instance.syncUsers();
        AppHost.waitForBackground(20000);
        // Online, the upload is refused: the server records none for anna, and her opening stays
        // pending.
        assertTrue(uploadsWith(anna).isEmpty());
        assertEquals(1, appState.getBookOpenedStatisticsCount(anna, false));
        // A refresh that fails online empties the user list. The user with ID 1 is kept but
        // hidden, and the one with ID 2 is deleted.
        assertTrue(appState.getUserList().isEmpty());
        assertTrue(appState.getUserWithID(1).isHidden());
        assertNull(appState.getUserWithID(2));
    }

    private Book book(int id) {
        Book book = new Book();
        book.setBookID(id);
        appState.saveBook(book);
        return book;
    }

    private Page page(Book book, int ordinal) {
        Page page = new Page();
        page.setBook(book);
        page.setOrdinal(ordinal);
        page.setPageNumber(ordinal);
        appState.savePage(page);
        return page;
    }

    /**
     * Every statistic helper saves with synced set to false, so each statistic counts as pending
     * for the next upload.
     */
    private void opened(User user, Book book, long time) {
        BookOpenedStatistic statistic = new BookOpenedStatistic();
        statistic.setBook(book);
        statistic.setUser(user);
        statistic.setOpenedTime(new Date(time));
        statistic.setSynced(false);
        appState.saveBookOpenedStatistic(statistic);
    }

    private void read(User user, Page page, long duration, long time) {
        PageReadStatistic statistic = new PageReadStatistic();
        statistic.setPage(page);
        statistic.setUser(user);
        statistic.setDuration(duration);
        statistic.setFinishedTime(new Date(time));
        statistic.setSynced(false);
        appState.savePageReadStatistic(statistic);
    }

    private void closed(User user, Book book, long time, boolean finished) {
        BookClosedStatistic statistic = new BookClosedStatistic();
        statistic.setBook(book);
        statistic.setUser(user);
        statistic.setClosedTime(new Date(time));
        statistic.setFinished(finished);
        statistic.setSynced(false);
        appState.saveBookClosedStatistic(statistic);
    }

    /**
     * The user is saved again so that the new last-sync time reaches the store.
     */
    private void syncedToday(User user) {
        user.setLastSyncTimestamp(new Date());
        appState.saveUser(user);
    }

    /**
     * Fetches the server's list of all uploads it has received, each one an object from
     * authentication token to that user's per-book statistics. The body is decoded as UTF-8.
     */
    private static JSONArray readUploads() throws Exception {
        byte[] body = new URLReader(new URL("https://library.example.cn/api/mobile/3/uploads.json")).read();
        return new JSONArray(new String(body, "UTF-8"));
    }

    /**
     * Keeps the uploads that carry this user's token, in server order, so an index picks the
     * user's n-th upload.
     */
    private static List<JSONObject> uploadsWith(User user) throws Exception {
        JSONArray uploads = readUploads();
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < uploads.length(); i++) {
            if (uploads.getJSONObject(i).has(user.getAuthenticationToken())) {
                mine.add(uploads.getJSONObject(i));
            }
        }
        return mine;
    }
}
