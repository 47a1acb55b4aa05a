/*
 * Runs as one Robolectric test that starts the stub server, hosts the app's services with the
 * network online and builds the launcher activity through its full lifecycle. It then prints what
 * the activity shows: visible text from a recursive walk of the view tree, then the options menu
 * titles. Finally it lays the window out at a fixed 1080 x 1920, draws it into a bitmap and saves
 * that as a PNG. Native graphics mode makes the draw call render through real graphics code.
 */
package com.velmetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetix.activities.BookRepositoryActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the stand-in server, then the launcher activity under Robolectric;
 * prints what the first screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        // Services are registered before the activity is built, because the app binds them and
        // Robolectric has no host that would create them.
        AppHost.start(RuntimeEnvironment.getApplication(), true);
        BookRepositoryActivity activity = Robolectric.buildActivity(BookRepositoryActivity.class).setup().get();
        // Drains work the activity posted to the main looper during setup, so the printed screen
        // includes its results.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        printTexts(root);
        // Null when the activity creates no options menu, which is why the loop checks for null.
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // The decor view is measured and laid out at exactly the bitmap's size, so drawing fills
        // the 1080 x 1920 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    /**
     * Depth-first in child order; an invisible or gone view ends the walk for its whole subtree,
     * and text views with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
