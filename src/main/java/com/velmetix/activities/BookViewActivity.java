package com.velmetix.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookClosedStatistic;
import com.velmetix.model.BookOpenedStatistic;
import com.velmetix.model.Page;
import com.velmetix.model.PageReadStatistic;
import com.velmetix.model.User;
import com.velmetix.providers.BookAudioProvider;
import com.velmetix.services.AsyncRequestServiceManager;
import com.velmetix.util.FileUtils;
import com.velmetix.util.MediaPlayerStateWrapper;
import com.j256.ormlite.dao.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * The reader: shows one page at a time in a web view and reads it aloud.
 */
public class BookViewActivity extends Activity {

    Book book;
    Page[] pages;
    WebView webView;
    ViewFlipper pageFlipper;
    HorizontalScrollView pagerScroll;
    View copyrightView;
    ImageButton muteButton;
    ListPopupWindow contentsPopup;
    AsyncRequestServiceManager requestServiceManager;

    boolean flippable = true;
    boolean jumped;
    boolean playing = true;
    boolean muted;
    int returnIndex;

    private AppState appState;
    private User user;
    private File bookRoot;
    private String pageTemplate;
    private MediaPlayerStateWrapper player;
    private CompoundButton wordsToggle;
    private CompoundButton sentencesToggle;
    private int currentIndex;
    private long pageShownTime;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_view_activity);

        requestServiceManager = new AsyncRequestServiceManager(this, "bookViewActivity");
        requestServiceManager.start();

        appState = ((MyONApplication) getApplication()).getAppState();
        user = appState.getActiveUser();
        book = appState.getBookWithID(getIntent().getIntExtra("bookID", 0));
        Log.d("myON", "BookViewActivity opening book " + book.getBookID());

        List<Page> pageList = new ArrayList<>();
        CloseableIterator<Page> pageIterator = book.getPages();
        while (pageIterator.hasNext()) {
            pageList.add(pageIterator.next());
        }
        pageIterator.closeQuietly();
        pages = pageList.toArray(new Page[0]);

        bookRoot = new File(getDir("Books", MODE_PRIVATE), "book_" + book.getBookID());
        try {
            pageTemplate = FileUtils.createStringFromInputStream(getAssets().open("page_template.html"));
        } catch (IOException e) {
            Log.d("myON", "page template missing");
        }

        webView = (WebView) findViewById(R.id.bva_web_view);
        pageFlipper = (ViewFlipper) findViewById(R.id.bva_page_flipper);
        pagerScroll = (HorizontalScrollView) findViewById(R.id.bva_pager_scroll);
        copyrightView = findViewById(R.id.bva_copyright_view);
        muteButton = (ImageButton) findViewById(R.id.bva_mute_button);
        wordsToggle = (CompoundButton) findViewById(R.id.bva_words_toggle);
        sentencesToggle = (CompoundButton) findViewById(R.id.bva_sentences_toggle);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:setHighlightWords(" + (!muted && wordsToggle.isChecked()) + ")");
                view.loadUrl("javascript:setHighlightSentences(" + (!muted && sentencesToggle.isChecked()) + ")");
            }
        });
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!flippable || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                int index = currentIndex + (velocityX < 0 ? 1 : -1);
                if (index < 0 || index >= pages.length) {
                    return false;
                }
                jumpToPage(pages[index], false);
                return true;
            }
        });
        webView.setOnTouchListener(new BookViewTouchListener(this, gestureDetector));

        ImageButton contentsButton = (ImageButton) findViewById(R.id.bva_contents_button);
        contentsButton.setOnClickListener(new BookViewContentsButtonListener(this, contentsButton));
        findViewById(R.id.bva_publisher_button).setOnClickListener(
                new BookViewPublisherClickListener(this, (ImageView) findViewById(R.id.bva_publisher_view)));
        findViewById(R.id.bva_copyright_close).setOnClickListener(new BookViewCopyrightToggleListener(this));
        findViewById(R.id.bva_play_button).setOnClickListener(new BookViewPlaybackListener(this));
        muteButton.setOnClickListener(new BookViewMuteListener(this));
        wordsToggle.setOnCheckedChangeListener(new BookViewWordsToggleListener(this));
        sentencesToggle.setOnCheckedChangeListener(new BookViewSentencesToggleListener(this));

        StringBuilder details = new StringBuilder();
        for (Object item : new Object[] {book.getTitle(), book.getAuthor(), book.getIllustrator(),
                book.getPublisher(), book.getCopyright() == null ? null : "\u00a9 " + book.getCopyright()}) {
            if (item != null) {
                details.append(item).append('\n');
            }
        }
        ((TextView) findViewById(R.id.bva_book_details)).setText(details.toString().trim());

        LinearLayout pagerStrip = (LinearLayout) findViewById(R.id.bva_pager_strip);
        View.OnClickListener pagerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToPage(pages[(Integer) view.getTag()], false);
            }
        };
        for (int i = 0; i < pages.length; i++) {
            Button pageButton = new Button(this);
            pageButton.setText(String.valueOf(i + 1));
            pageButton.setTag(i);
            pageButton.setOnClickListener(pagerListener);
            pagerStrip.addView(pageButton);
        }

        player = new MediaPlayerStateWrapper();
        player.setCompositeListener(new MediaPlayerStateWrapper.CompositeListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playing && !muted) {
                    player.start();
                }
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (currentIndex < pages.length - 1) {
                    playing = true;
                    jumpToPage(pages[currentIndex + 1], false);
                } else {
                    playing = false;
                }
            }

            @Override
            public void onSeekComplete(MediaPlayer mp) {
            }
        });

        if (user != null) {
            BookOpenedStatistic openedStatistic = new BookOpenedStatistic();
            openedStatistic.setBook(book);
            openedStatistic.setUser(user);
            openedStatistic.setOpenedTime(new Date());
            openedStatistic.setSynced(false);
            appState.saveBookOpenedStatistic(openedStatistic);
        }

        int startIndex = 0;
        PageReadStatistic recent = user == null ? null : appState.getMostRecentPageReadStatistic(user, book);
        if (recent != null && recent.getPage() != null) {
            startIndex = Math.max(0, indexOfPage(recent.getPage()));
        }
        showPage(startIndex);
    }

    @Override
    public void finish() {
        closeBook();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        closeBook();
        player.release();
        requestServiceManager.stop();
        super.onDestroy();
    }

    void jumpToPage(Page page, boolean jumped) {
        Log.d("myON", "jumpToPage " + page.getPageID());
        if (jumped) {
            returnIndex = currentIndex;
        }
        this.jumped = jumped;
        savePageReadStatistic();
        showPage(indexOfPage(page));
    }

    void resetPage() {
        playing = false;
        loadPage();
        prepareAudio();
    }

    void pausePlayback() {
        playing = false;
        if (player.getState() == MediaPlayerStateWrapper.State.STARTED) {
            player.pause();
        }
    }

    void resumePlayback() {
        if (muted) {
            return;
        }
        playing = true;
        if (EnumSet.of(MediaPlayerStateWrapper.State.PREPARED, MediaPlayerStateWrapper.State.PAUSED,
                MediaPlayerStateWrapper.State.PLAYBACK_COMPLETE).contains(player.getState())) {
            player.start();
        }
    }

    private int indexOfPage(Page page) {
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getPageID() == page.getPageID()) {
                return i;
            }
        }
        return -1;
    }

    private void showPage(int index) {
        currentIndex = index;
        pageShownTime = System.currentTimeMillis();
        loadPage();
        prepareAudio();
    }

    private void loadPage() {
        Page page = pages[currentIndex];
        StringBuilder html = new StringBuilder(pageTemplate);
        FileUtils.replaceTemplateItem("<!--PAGE_SVG-->", readBookFile("svg", page.getVisualFilename(), ""), html);
        FileUtils.replaceTemplateItem("/*PAGE_TIMECODES*/", readBookFile("json", page.getTimecodeFilename(), "null"), html);
        webView.loadDataWithBaseURL("file://" + new File(bookRoot, "jpg").getAbsolutePath() + "/",
                html.toString(), "text/html", "utf-8", null);
    }

    private String readBookFile(String folder, String filename, String missing) {
        String text = filename == null ? null : FileUtils.createStringFromFile(new File(new File(bookRoot, folder), filename));
        return text == null ? missing : text;
    }

    private void prepareAudio() {
        player.reset();
        String audioFilename = pages[currentIndex].getAudioFilename();
        if (audioFilename != null) {
            player.setDataSource(this, Uri.parse(BookAudioProvider.CONTENT_URI_BASE + "/" + book.getBookID() + "/" + audioFilename));
            player.prepareAsync();
        }
    }

    private void savePageReadStatistic() {
        if (user == null) {
            return;
        }
        PageReadStatistic statistic = new PageReadStatistic();
        statistic.setPage(pages[currentIndex]);
        statistic.setUser(user);
        statistic.setDuration(System.currentTimeMillis() - pageShownTime);
        statistic.setFinishedTime(new Date());
        statistic.setSynced(false);
        appState.savePageReadStatistic(statistic);
    }

    private void closeBook() {
        if (closed) {
            return;
        }
        closed = true;
        savePageReadStatistic();
        if (user == null) {
            return;
        }
        // The last page is the one with the highest page number, as getFurthestPageReadStatistic orders them.
        Page lastPage = pages[pages.length - 1];
        for (Page page : pages) {
            if (page.getPageNumber() != null && (lastPage.getPageNumber() == null
                    || page.getPageNumber() > lastPage.getPageNumber())) {
                lastPage = page;
            }
        }
        PageReadStatistic furthest = appState.getFurthestPageReadStatistic(user, book);
        BookClosedStatistic closedStatistic = new BookClosedStatistic();
        closedStatistic.setBook(book);
        closedStatistic.setUser(user);
        closedStatistic.setClosedTime(new Date());
        closedStatistic.setFinished(furthest != null && furthest.getPage() != null
                && furthest.getPage().getPageID() == lastPage.getPageID());
        closedStatistic.setSynced(false);
        appState.saveBookClosedStatistic(closedStatistic);
    }
}
