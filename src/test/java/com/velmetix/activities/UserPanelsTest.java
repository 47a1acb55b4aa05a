package com.velmetix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.velmetix.AppHost;
import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.StubServer;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.UserLanguagesService;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookOpenedStatistic;
import com.velmetix.model.Language;
import com.velmetix.model.User;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserPanelsTest {

    private MyONApplication app;
    private AppState appState;
    private BookRepositoryActivity activity;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = (MyONApplication) RuntimeEnvironment.getApplication();
        appState = app.getAppState();
        AppHost.start(app, true);
    }

    /** Opens the shelf and lets its user sync finish, so it can't overwrite what the test does. */
    private void openShelf() throws InterruptedException {
        activity = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();
        AppHost.waitForBackground(20000);
    }

    private void openPanel(int menuItem) {
        Shadows.shadowOf(activity).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row, picks the first context menu item and returns the dialog that follows. */
    private AlertDialog longPressAndChoose(ExpandableListView list, int flatPosition, String choice) {
        list.showContextMenuForChild(list.getChildAt(flatPosition - list.getFirstVisiblePosition()));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(choice, items.getAdapter().getItem(0).toString());
        items.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void switchAndDeleteUsers() throws Exception {
        User anna = AppHost.signIn(app, "anna", "apple1", 101);
        User ben = AppHost.signIn(app, "ben", "banana2", 101);
        openShelf();
        Adapter shelf = activity.bookGridView.getAdapter();

        openPanel(2);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.ulf_user_list);
        // Flat position 0 is the hidden group row; anna is the first child.
        list.performItemClick(null, 1, 0);
        // The panel closes once its slide-out animation ends.
        assertEquals(anna.getUserID(), appState.getActiveUser().getUserID());
        assertNotSame(shelf, activity.bookGridView.getAdapter());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        openPanel(2);
        list = (ExpandableListView) activity.findViewById(R.id.ulf_user_list);
        AppHost.setNetwork(app, false);
        AlertDialog refused = longPressAndChoose(list, 2, "Delete");
        assertEquals("No Internet Connection", Shadows.shadowOf(refused).getTitle().toString());
        assertEquals(2, appState.getUserList().size());

        AppHost.setNetwork(app, true);
        AlertDialog confirm = longPressAndChoose(list, 2, "Delete");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(appState.getUserWithID(ben.getUserID()));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void deleteHidesUserWithUnsyncedStatistics() throws Exception {
        User user = new User();
        user.setUserID(7);
        user.setHidden(false);
        appState.saveUser(user);
        appState.selectUser(user);
        Book book = new Book();
        book.setBookID(501);
        book.setHidden(false);
        appState.saveBook(book);
        BookOpenedStatistic opened = new BookOpenedStatistic();
        opened.setBook(book);
        opened.setUser(user);
        opened.setSynced(false);
        opened.setOpenedTime(new Date());
        appState.saveBookOpenedStatistic(opened);

        appState.deleteUser(appState.getUserWithID(7));
        assertNull(appState.getActiveUser());
        assertTrue(appState.getUserWithID(7).isHidden());
        assertTrue(appState.getUserList().isEmpty());

        // Once its statistics are synced the user is deleted, statistics and all.
        opened.setSynced(true);
        appState.saveBookOpenedStatistic(opened);
        appState.deleteUser(appState.getUserWithID(7));
        assertNull(appState.getUserWithID(7));
        assertEquals(0, appState.getBookOpenedStatisticsCount(book, true));
    }

    @Test
    public void chooseLanguage() throws Exception {
        AppHost.signIn(app, "anna", "apple1", 101);
        openShelf();
        openPanel(3);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.language_list);
        ExpandableListAdapter languages = list.getExpandableListAdapter();
        assertEquals(2, languages.getChildrenCount(0));
        assertEquals("English", ((Language) languages.getChild(0, 0)).getEnTitle());
        assertTrue(((Language) languages.getChild(0, 0)).isUserDefault);

        list.performItemClick(null, 2, 0);
        assertEquals("es", appState.getActiveUser().getDefaultLanguage());
        languages = list.getExpandableListAdapter();
        assertFalse(((Language) languages.getChild(0, 0)).isUserDefault);
        assertTrue(((Language) languages.getChild(0, 1)).isUserDefault);
    }

    @Test
    public void aUserWithoutADefaultLanguageChoosesOneAndNoUserHasNone() throws Exception {
        AppHost.signIn(app, "anna", "apple1", 101);
        openShelf();
        User user = appState.getActiveUser();
        user.setDefaultLanguage(null);
        appState.saveUser(user);
        openPanel(3);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.language_list);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 2, 0);
        assertEquals("es", appState.getActiveUser().getDefaultLanguage());

        appState.selectUser(null);
        assertTrue(appState.getLanguageList(null).isEmpty());
    }

    @Test
    public void languagesGivenAsAnArrayAreSaved() throws Exception {
        byte[] body = "{\"user_default\":\"fr\",\"available\":[{\"fr\":{\"code\":\"fr\",\"en_title\":\"French\"}}]}"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            new UserLanguagesService(new User(), appState, new ContextResultHandler(app)) {
                @Override
                public String getRequestURL() {
                    return "http://127.0.0.1:" + server.getAddress().getPort() + "/languages.json";
                }
            }.start();
            AppHost.waitForBackground(20000);
        } finally {
            server.stop(0);
        }
        assertEquals("French", appState.getLanguage("fr").getEnTitle());
    }

    @Test
    public void sortShelf() throws Exception {
        String[][] rows = { { "Bread", "Cole", "Apple" }, { "Apes", "Bell", "Cats" }, { "Clay", "Ames", "Bees" } };
        for (int i = 0; i < rows.length; i++) {
            Book book = new Book();
            book.setBookID(501 + i);
            book.setTitle(rows[i][0]);
            book.setAuthor(rows[i][1]);
            book.setSeries(rows[i][2]);
            book.setHidden(false);
            book.setDownloading(false);
            book.setUpgrading(false);
            // Shows the placeholder cover, so the shelf asks for no cover.
            book.setInsufficientStorage(true);
            appState.saveBook(book);
        }
        openShelf();
        openPanel(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_image_view).getVisibility());

        activity.findViewById(R.id.sort_author).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.author_image_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_image_view).getVisibility());
        Adapter shelf = activity.bookGridView.getAdapter();
        for (int i = 0; i < 3; i++) {
            assertEquals(503 - i, (int) ((Book) shelf.getItem(i)).getBookID());
        }
    }
}
