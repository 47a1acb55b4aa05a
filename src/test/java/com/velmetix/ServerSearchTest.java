/*
 * Signs a pupil in against the stub server, then calls the search service twice through a helper
 * that blocks until background work and main-looper callbacks are done. The helper collects titles
 * in the success callback and records failure in a one-element array. The array lets the anonymous
 * handler set a flag, because local variables it captures must be effectively final.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velmetix.dataservice.BookSearchService;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.model.AppState;
import com.velmetix.model.BookParcel;
import com.velmetix.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own search service against the stand-in server: a signed-in token finds books, a wrong one fails. */
@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {

    @Test
    public void searchWithTheSignInTokenFindsBooksAndAWrongTokenFails() throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        AppState appState = ((MyONApplication) app).getAppState();
        AppHost.start(app, true);
        User user = AppHost.signIn(app, "anna", "apple1", 101);

        List<String> titles = search(app, appState, user, "hen");
        assertEquals(List.of("The Little Red Hen"), titles);

        // Only the token changes between the two searches, so the failure is due to the token.
        user.setAuthenticationToken("not-a-token");
        assertTrue(search(app, appState, user, "hen") == null);
    }

    /** The titles found, or null when the service reported failure. */
    private static List<String> search(Application app, AppState appState, User user, String text) throws Exception {
        final List<String> titles = new ArrayList<String>();
        final boolean[] failed = { false };
        // The handler's callbacks are delivered on the main looper, which waitForBackground idles,
        // so they have run before the result is read.
        new BookSearchService(appState, user, text, null, new ContextResultHandler<List<BookParcel>>(app) {
            @Override
            public void handleSuccess(List<BookParcel> books, Context context) {
                for (BookParcel book : books) {
                    titles.add(book.getTitle());
                }
            }

            @Override
            public void handleFailure(Context context) {
                failed[0] = true;
            }
        }).start();
        AppHost.waitForBackground(20000);
        // A failure wins over any titles already collected, and a success with no books gives an
        // empty list, not null.
        return failed[0] ? null : titles;
    }
}
