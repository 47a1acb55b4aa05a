/*
 * Checks the sign-in panel that shelf menu item 1 opens: the domain choice, the school search on
 * the server StubServer starts, signing in with a username and password, and how the token is then
 * kept. A shelf built in setUp serves most tests. The domain test switches the static
 * Constants.IS_CHINA_FLAG off and restores it in finally, because later tests in the same JVM read
 * it too.
 */
package com.velmetix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.velmetix.AppHost;
import com.velmetix.Constants;
import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.StubServer;
import com.velmetix.model.AppState;
import com.velmetix.model.User;
import com.velmetix.util.AesGcmCryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LinkPupilTest {

    private MyONApplication app;
    private AppState appState;
    private BookRepositoryActivity activity;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = (MyONApplication) RuntimeEnvironment.getApplication();
        appState = app.getAppState();
        AppHost.start(app, true);
        activity = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();
    }

    @Test
    public void linkPupilFromMenu() throws Exception {
        // The panel fetches its domain list in the background, hence the wait.
        Shadows.shadowOf(activity).clickMenuItem(1);
        AppHost.waitForBackground(20000);
        // The default domain's list is cut to its .cn entry and the spinner locked to it.
        Spinner spinner = (Spinner) activity.findViewById(R.id.luf_domain_spinner);
        assertEquals(1, spinner.getAdapter().getCount());
        assertTrue(spinner.getAdapter().getItem(0).toString().contains("Library .cn"));
        assertFalse(spinner.isEnabled());

        // One school matches "maple". The drop-down must be shown and the looper idled before a
        // completion can pick row 0.
        AutoCompleteTextView schoolField = searchSchools(activity, "maple");
        assertEquals(1, schoolField.getAdapter().getCount());
        schoolField.showDropDown();
        ShadowLooper.idleMainLooper();
        schoolField.setListSelection(0);
        schoolField.performCompletion();
        assertEquals("Maple Primary School", schoolField.getText().toString());

        Button link = (Button) activity.findViewById(R.id.luf_link_button);
        ((EditText) activity.findViewById(R.id.luf_username_field)).setText("anna");
        // The link button stays disabled until both the username field and the password field hold
        // text.
        assertFalse(link.isEnabled());
        ((EditText) activity.findViewById(R.id.luf_password_field)).setText("apple1");
        assertTrue(link.isEnabled());
        link.performClick();
        AppHost.waitForBackground(20000);

        User user = appState.getActiveUser();
        assertEquals("anna", user.getUsername());
        // Stored encrypted; the languages were fetched with the decrypted token.
        assertNotEquals(user.getAuthenticationToken(), ReflectionHelpers.getField(user, "authenticationToken"));
        assertEquals("library.example.cn", appState.getDomain());
        assertEquals("en", user.getDefaultLanguage());
        assertEquals(2, appState.getLanguageList(null).size());
        // An empty back stack shows that the panel was closed after linking.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aChosenDomainStaysChosenWhenThePanelFetchesTheListAgain() throws Exception {
        Constants.IS_CHINA_FLAG = false;
        try {
            ActivityController<BookRepositoryActivity> controller = Robolectric.buildActivity(BookRepositoryActivity.class).setup();
            BookRepositoryActivity shelf = controller.get();
            Shadows.shadowOf(shelf).clickMenuItem(1);
            AppHost.waitForBackground(20000);
            Spinner spinner = (Spinner) shelf.findViewById(R.id.luf_domain_spinner);
            // With the flag off, both domains are offered and the spinner can change.
            assertEquals(2, spinner.getAdapter().getCount());
            spinner.setSelection(1);
            ShadowLooper.idleMainLooper();

            // The lifecycle round trip makes the panel fetch the list again. The choice of index 1
            // must survive it, and the school search must then use that domain.
            controller.pause().stop().restart().resume();
            AppHost.waitForBackground(20000);
            assertEquals("Library .cn", spinner.getSelectedItem());
            AutoCompleteTextView schoolField = searchSchools(shelf, "maple");
            assertEquals("Maple Primary School", schoolField.getAdapter().getItem(0).toString());
        } finally {
            Constants.IS_CHINA_FLAG = true;
        }
    }

    /** Types into the school field and waits for the schools the server finds. */
    private static AutoCompleteTextView searchSchools(BookRepositoryActivity activity, String text) throws Exception {
        AutoCompleteTextView schoolField = (AutoCompleteTextView) activity.findViewById(R.id.luf_school_field);
        schoolField.requestFocus();
        schoolField.setText(text);
        // Polls at most 200 times at 50 ms each, about ten seconds, idling the main looper every
        // time so that results posted by the search reach the adapter.
        for (int i = 0; i < 200 && schoolField.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return schoolField;
    }

    @Test
    public void wrongPasswordLeavesNoUser() throws Exception {
        // A wrong password must store neither a user nor a domain, and must show the "Sign In
        // Failed" alert.
        activity.login("library.example.cn", "anna", "wrong", 101);
        AppHost.waitForBackground(20000);
        assertTrue(appState.getUserList().isEmpty());
        assertNull(appState.getDomain());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign In Failed", Shadows.shadowOf(alert).getTitle().toString());
    }

    @Test
    public void tokenIsStoredEncrypted() throws Exception {
        User user = new User();
        user.setAuthenticationToken("tok-123");
        String stored = ReflectionHelpers.getField(user, "authenticationToken");
        assertNotEquals("tok-123", stored);
        assertEquals("tok-123", user.getAuthenticationToken());
        AesGcmCryptor cryptor = new AesGcmCryptor();
        // Encrypting the same token again with AppState.PASSWORD gives a different string, so the
        // stored value is not a fixed function of the token.
        assertNotEquals(stored, cryptor.encryptString(AppState.PASSWORD.toCharArray(), "tok-123"));
        try {
            // Decrypting with another password must throw CryptoException; reaching the next line
            // means it did not.
            cryptor.decryptString("other".toCharArray(), stored);
            throw new AssertionError("decrypted with the wrong password");
        } catch (AesGcmCryptor.CryptoException expected) {
        }
    }
}
