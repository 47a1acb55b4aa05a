/*
 * Exercises BookViewActivity on book 501 as fetched from the server StubServer starts.
 * openLoadedBook signs anna in, downloads and loads the book through the shelf, registers each
 * page's audio with ShadowMediaPlayer, and opens the reader with the Read button. Timing rests on
 * AUDIO_MS: each page's audio lasts 3000 ms, so idling the main looper that long finishes one page
 * and reading aloud moves on. The create listener keeps the latest player's shadow in audio, and
 * assertShows checks the web view, the page's image file and that player together. The other tests
 * cover the contents list, the read and closed statistics, and MediaPlayerStateWrapper's states.
 */
package com.velmetix.activities;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velmetix.AppHost;
import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.StubServer;
import com.velmetix.activities.adapters.ContentsListAdapter;
import com.velmetix.model.AppState;
import com.velmetix.model.Page;
import com.velmetix.model.PageReadStatistic;
import com.velmetix.providers.BookAudioProvider;
import com.velmetix.util.MediaPlayerStateWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Reading a loaded book in the reader, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The length given to every page's audio: idling by it finishes one page, and idling three
     * times as long finishes three.
     */
    private static final int AUDIO_MS = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppState appState = ((MyONApplication) app).getAppState();
    /**
     * Shadow of the most recently created player, set by the create listener; assertShows compares
     * its data source.
     */
    private ShadowMediaPlayer audio;
    /**
     * The intent the shelf started for Read, kept so that a test can reopen the same book.
     */
    private Intent readIntent;

    @Test
    public void readsALoadedBookAloudPageByPage() throws Exception {
        BookViewActivity reader = openLoadedBook();
        List<String> labels = new ArrayList<String>();
        for (Page page : reader.pages) {
            labels.add(page.getLabels()[0]);
        }
        // The book's order: the cover spread before <body> opens the book, the chapters follow.
        assertEquals(List.of("Cover", "Chapter 1", "Chapter 2", "Chapter 3"), labels);
        String html = shadowOf(reader.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("function setHighlightWords(on)") && html.contains("function setHighlightSentences(on)"));
        // The page's sentence data is embedded in the HTML as JSON.
        assertTrue(html.contains("\"sentences\":[{\"id\":\"s1\""));
        assertShows(reader, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
        Uri audioUri = Uri.parse(BookAudioProvider.CONTENT_URI_BASE + "/501/" + reader.pages[0].getAudioFilename());
        // The audio is served through BookAudioProvider from the loaded files, and here it must be
        // over 1000 bytes.
        assertTrue(app.getContentResolver().openFileDescriptor(audioUri, "r").getStatSize() > 1000);

        // After page 0's audio ends, reading aloud has moved to page 1 and started its audio.
        ShadowLooper.idleMainLooper(AUDIO_MS, MILLISECONDS);
        assertShows(reader, 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
        reader.findViewById(R.id.bva_play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
        reader.findViewById(R.id.bva_play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());

        // Muting swaps the icon to read_aloud_btn and leaves the player prepared but not playing.
        // Unmuting swaps the icon back and turns sentence highlighting on through the page's
        // script.
        reader.muteButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.read_aloud_btn, shadowOf(reader.muteButton.getDrawable()).getCreatedFromResId());
        assertEquals(ShadowMediaPlayer.State.PREPARED, audio.getState());
        reader.muteButton.performClick();
        assertEquals(R.drawable.shush_btn, shadowOf(reader.muteButton.getDrawable()).getCreatedFromResId());
        assertEquals("javascript:setHighlightSentences(true)", shadowOf(reader.webView).getLastLoadedUrl());
        // Each toggle loads a javascript: URL that calls the page's function and switches that
        // highlighting off.
        reader.findViewById(R.id.bva_words_toggle).performClick();
        assertEquals("javascript:setHighlightWords(false)", shadowOf(reader.webView).getLastLoadedUrl());
        reader.findViewById(R.id.bva_sentences_toggle).performClick();
        assertEquals("javascript:setHighlightSentences(false)", shadowOf(reader.webView).getLastLoadedUrl());

        // A leftward swipe goes forward to page 2 and a rightward one back to page 1; the pager
        // strip's child 3 then jumps to page 3.
        swipe(reader, -1);
        assertShows(reader, 2);
        swipe(reader, 1);
        assertShows(reader, 1);
        ((ViewGroup) reader.findViewById(R.id.bva_pager_strip)).getChildAt(3).performClick();
        assertShows(reader, 3);

        // The publisher panel takes the place of the page strip, and the publisher's image loads
        // in the background.
        reader.findViewById(R.id.bva_publisher_button).performClick();
        assertEquals(View.VISIBLE, reader.copyrightView.getVisibility());
        assertEquals(View.GONE, reader.pagerScroll.getVisibility());
        AppHost.waitForBackground(20000);
        assertNotNull(((ImageView) reader.findViewById(R.id.bva_publisher_view)).getDrawable());
        reader.findViewById(R.id.bva_copyright_close).performClick();
        assertEquals(View.GONE, reader.copyrightView.getVisibility());
        assertEquals(View.VISIBLE, reader.pagerScroll.getVisibility());

        reader.finish();
        // Five page reads, because pages 0, 1, 2, 1 and 3 were shown in turn and each showing
        // counts once; the single session gives one opening and one closing.
        assertEquals(1, appState.getBookOpenedStatisticsCount(reader.book, false));
        assertEquals(1, appState.getBookClosedStatisticsCount(reader.book, false));
        assertEquals(5, appState.getPageReadStatisticsCount(appState.getActiveUser(), false));
        // The publisher's image was kept on the book: a reopened reader shows it before any fetch could answer.
        reader = Robolectric.buildActivity(BookViewActivity.class, readIntent).setup().get();
        reader.findViewById(R.id.bva_publisher_button).performClick();
        assertNotNull(((ImageView) reader.findViewById(R.id.bva_publisher_view)).getDrawable());
    }

    @Test
    public void contentsJumpShowsOneRowPerLabelAndPlayReturnsToThePageLeft() throws Exception {
        Page cover = new Page();
        cover.setLabels(new String[] {"Cover", "Title"});
        Page blank = new Page();
        Page story = new Page();
        story.setLabels(new String[] {"Story"});
        ContentsListAdapter rows = new ContentsListAdapter(new Page[] {cover, blank, story}, app);
        // Rows come from labels, not pages: the cover page has two labels, the blank page none and
        // the story page one, so there are three rows. The second row points at the cover page.
        assertEquals(3, rows.getCount());
        assertSame(cover, ((ContentsListAdapter.PageLabelPair) rows.getItem(1)).page);
        assertEquals("Story", ((ContentsListAdapter.PageLabelPair) rows.getItem(2)).label);

        BookViewActivity reader = openLoadedBook();
        // Reading aloud reaches page 1 before the jump, and that is the page Play returns to.
        ShadowLooper.idleMainLooper(AUDIO_MS, MILLISECONDS);
        assertShows(reader, 1);
        reader.findViewById(R.id.bva_contents_button).performClick();
        // Book 501's four pages have one label each, hence four rows.
        assertEquals(4, reader.contentsPopup.getListView().getCount());
        reader.contentsPopup.performItemClick(3);
        assertShows(reader, 3);
        assertFalse(reader.contentsPopup.isShowing());
        // A swipe straight after the jump is expected to leave page 3 shown.
        swipe(reader, 1);
        assertShows(reader, 3);
        reader.findViewById(R.id.bva_play_button).performClick();
        assertShows(reader, 1);
        swipe(reader, -1);
        assertShows(reader, 2);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        // 100 ms later the contents button is enabled again.
        assertTrue(reader.findViewById(R.id.bva_contents_button).isEnabled());
    }

    @Test
    public void statisticsRecordEachPageReadAndFinishOnlyAtTheLastPage() throws Exception {
        BookViewActivity reader = openLoadedBook();
        ((ViewGroup) reader.findViewById(R.id.bva_pager_strip)).getChildAt(1).performClick();
        // Strip child 1 has moved the reader from page 0 to page 1. The 5 ms sleep gives page 1 a
        // measurable duration before finishing.
        Thread.sleep(5);
        reader.finish();
        List<PageReadStatistic> reads = new ArrayList<PageReadStatistic>();
        appState.getPageReadStatistics(appState.getActiveUser(), false).forEachRemaining(reads::add);
        assertEquals(2, reads.size());
        // Reads are kept in the order the pages were shown, each later read having a later
        // finishing time.
        assertEquals(reader.pages[0].getPageID(), reads.get(0).getPage().getPageID());
        assertEquals(reader.pages[1].getPageID(), reads.get(1).getPage().getPageID());
        assertTrue(reads.get(1).getDuration() >= 5);
        assertTrue(reads.get(1).getFinishedTime().after(reads.get(0).getFinishedTime()));

        reader = Robolectric.buildActivity(BookViewActivity.class, readIntent).setup().get();
        // The reopened reader starts at page 1, where the last session left off.
        assertShows(reader, 1);
        // Starting from page 1, 9000 ms finishes the audio of pages 1, 2 and 3. Two moves reach
        // page 3, and since it is the last page, the end of its audio stops playback.
        ShadowLooper.idleMainLooper(AUDIO_MS * 3, MILLISECONDS);
        assertShows(reader, 3);
        assertFalse(reader.playing);
        reader.finish();
        assertEquals(2, appState.getBookOpenedStatisticsCount(reader.book, false));
        List<Boolean> finished = new ArrayList<Boolean>();
        appState.getBookClosedStatistics(appState.getActiveUser(), false).forEachRemaining(s -> finished.add(s.getFinished()));
        // Closings in order: the first session ended on page 1 and is not finished, while the
        // second ended at the last page and is.
        assertEquals(List.of(false, true), finished);
    }

    @Test
    public void thePlayerIsPreparedWithoutAListenerAndStaysInErrorWhenItCompletesAfterOne() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("p0.mp4"), new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> audio = shadow);
        MediaPlayerStateWrapper player = new MediaPlayerStateWrapper();
        player.setDataSource("p0.mp4");
        // Prepared asynchronously with no listener set; idling the looper delivers the
        // preparation.
        player.prepareAsync();
        ShadowLooper.idleMainLooper();
        assertEquals(MediaPlayerStateWrapper.State.PREPARED, player.getState());

        player.setCompositeListener(new MediaPlayerStateWrapper.CompositeListener() {
            public void onPrepared(android.media.MediaPlayer mp) {}
            public void onCompletion(android.media.MediaPlayer mp) {}
            public void onSeekComplete(android.media.MediaPlayer mp) {}
        });
        player.start();
        // A player error after start leaves the wrapper in ERROR even with a listener attached.
        audio.invokeErrorListener(1, 0);
        assertEquals(MediaPlayerStateWrapper.State.ERROR, player.getState());
    }

    /** Signs a pupil in, loads book 501 through the shelf's download and the loading job, and opens it with Read. */
    private BookViewActivity openLoadedBook() throws Exception {
        StubServer.ensureStarted();
        AppHost.start(app, true);
        AppHost.signIn(app, "anna", "apple1", 101);
        BookRepositoryActivity shelf = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();
        // The book is downloaded through the shelf, and runJobs then runs the scheduled loading
        // jobs, after which the book must be marked loaded.
        shelf.downloadBook(501);
        AppHost.waitForBackground(20000);
        AppHost.runJobs(app, 10);
        assertTrue(appState.getBookWithID(501).getLoaded());
        // The host's media framework knows each page's audio; Robolectric is told it here.
        for (Page page : appState.getBookWithID(501).getPagesCollection()) {
            ShadowMediaPlayer.addMediaInfo(audioSource(page), new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> audio = shadow);
        shelf.showBookInfo(appState.getBookWithID(501));
        // The book-info dialog's positive button starts the reader, and its intent is kept for
        // reopening.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        readIntent = shadowOf(shelf).getNextStartedActivity();
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, readIntent).setup().get();
        ShadowLooper.idleMainLooper();
        return reader;
    }

    private DataSource audioSource(Page page) {
        // The same content URI the reader plays from, so the registered source equals the one
        // assertShows reads back.
        return DataSource.toDataSource(app, Uri.parse(BookAudioProvider.CONTENT_URI_BASE + "/501/" + page.getAudioFilename()));
    }

    /** The page at index is in the web view, its image beside it, and its audio in the player. */
    private void assertShows(BookViewActivity reader, int index) {
        // Idles first so that page changes posted to the main looper have taken effect.
        ShadowLooper.idleMainLooper();
        Page page = reader.pages[index];
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(reader.webView).getLastLoadDataWithBaseURL();
        assertTrue(shown.data.contains("<image href=\"" + page.getImageFilenames()[0] + "\""));
        // The image file named in the markup must exist, non-empty, in the directory the base URL
        // points to.
        assertTrue(new File(Uri.parse(shown.baseUrl).getPath(), page.getImageFilenames()[0]).length() > 0);
        assertEquals(audioSource(page), audio.getDataSource());
    }

    /** A quick horizontal fling across the page; direction -1 swipes leftwards (next page). */
    private static void swipe(BookViewActivity reader, int direction) {
        // Down, then a move to the midpoint 20 ms later, then up at 40 ms, all at height 300. That
        // is 500 px in 40 ms, and direction -1 runs from 600 to 100.
        long t = SystemClock.uptimeMillis();
        float from = direction < 0 ? 600 : 100;
        float to = direction < 0 ? 100 : 600;
        reader.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        reader.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        reader.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
    }
}
