/*
 * Checks three rules against the real application and its stored state: when a book counts as
 * ready to read, how a parcelled book round-trips, and which files the audio content provider will
 * open. Files go into the app's private directories through a helper that creates missing parent
 * folders and writes the given number of zero bytes. A length of zero therefore gives a file that
 * exists but is empty.
 */
package com.velmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.BookParcel;
import com.velmetix.model.Page;
import com.velmetix.providers.BookAudioProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download and the reader rest on: a book's 20% readiness, its parcel and the audio provider's bounds. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bookIsReadyOnceTheFilesOfItsFirstFifthOfPagesAreIn() throws Exception {
        AppState appState = ((MyONApplication) app).getAppState();
        Book book = new Book();
        book.setBookID(7);
        book.setDemo(false);
        book.setHidden(false);
        appState.saveBook(book);
        // The book is read back by ID, and from here on the test uses the stored instance, whose
        // page collection the loop below fills.
        book = appState.getBookWithID(7);
        // With no pages and no files, the book is not ready.
        assertFalse(book.readyToRead(app));

        // Ten pages, each naming an svg, a json, an mp4 and a jpg file; a fifth of ten is two
        // pages, p0 and p1.
        for (int i = 0; i < 10; i++) {
            Page page = new Page();
            page.setVisualFilename("p" + i + ".svg");
            page.setTimecodeFilename("p" + i + ".json");
            page.setAudioFilename("p" + i + ".mp4");
            page.setImageFilenames(new String[] { "p" + i + ".jpg" });
            page.setBook(book);
            book.getPagesCollection().add(page);
        }
        // Visual, timecode and image files sit under Books/book_7 in svg, json and jpg subfolders,
        // while audio goes to its own audio_7 directory.
        File root = new File(app.getDir("Books", Context.MODE_PRIVATE), "book_7");
        File audio = app.getDir("audio_7", Context.MODE_PRIVATE);
        for (int i = 0; i < 2; i++) {
            write(new File(root, "svg/p" + i + ".svg"), 1);
            write(new File(root, "json/p" + i + ".json"), 1);
            write(new File(root, "jpg/p" + i + ".jpg"), 1);
            write(new File(audio, "p" + i + ".mp4"), 1);
        }
        // One-byte files for the first two of ten pages are enough: 2 is 20% of 10.
        assertTrue(book.readyToRead(app));
        // Truncating one of those files to zero bytes makes the book not ready again, so an empty
        // file counts as missing.
        write(new File(root, "jpg/p1.jpg"), 0);
        assertFalse(book.readyToRead(app));
    }

    @Test
    public void aOnePageBookWithNoDemoFlagIsReadyOnceItsPageIsIn() throws Exception {
        AppState appState = ((MyONApplication) app).getAppState();
        Book book = new Book();
        book.setBookID(8);
        book.setHidden(false);
        appState.saveBook(book);
        book = appState.getBookWithID(8);
        // A single page with only a visual file and no images, in a book whose demo flag is never
        // set.
        Page page = new Page();
        page.setVisualFilename("p0.svg");
        page.setImageFilenames(new String[0]);
        page.setBook(book);
        book.getPagesCollection().add(page);
        // A fifth of one page is less than a page, yet the book is not ready until that page's svg
        // file exists.
        assertFalse(book.readyToRead(app));
        write(new File(app.getDir("Books", Context.MODE_PRIVATE), "book_8/svg/p0.svg"), 1);
        assertTrue(book.readyToRead(app));
    }

    @Test
    public void aParcelledBookKeepsTheNumbersItLacksMissing() {
        BookParcel book = new BookParcel();
        // Only the page count is set, and every other field stays unset.
        book.setPageCount(3);
        Parcel parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        BookParcel copy = BookParcel.CREATOR.createFromParcel(parcel);
        // Unset number fields come back as null, not 0, while the page count survives as 3.
        assertNull(copy.getAtos());
        assertNull(copy.getBookID());
        assertNull(copy.getCopyright());
        assertEquals(3, (int) copy.getPageCount());
    }

    @Test
    public void audioProviderServesOnlyFilesInsideTheBooksAudioFolder() throws Exception {
        // Creates the provider under its authority so that it runs with a real context.
        BookAudioProvider provider = Robolectric.setupContentProvider(BookAudioProvider.class, BookAudioProvider.PROVIDER_NAME);
        // Two audio directories, for books 501 and 502, each holding a file of the same name.
        write(new File(app.getDir("audio_501", Context.MODE_PRIVATE), "p1.mp4"), 1);
        File other = app.getDir("audio_502", Context.MODE_PRIVATE);
        write(new File(other, "p1.mp4"), 1);

        assertNotNull(provider.openFile(Uri.parse(BookAudioProvider.CONTENT_URI_BASE + "/501/p1.mp4"), "r"));
        // The ../ is percent-encoded so it stays inside one URI path segment and reaches the
        // provider as part of the file name, pointing from book 501's folder into audio_502.
        Uri outside = Uri.parse(BookAudioProvider.CONTENT_URI_BASE + "/501/" + Uri.encode("../" + other.getName() + "/p1.mp4"));
        // A path that leaves the book's own folder must fail with FileNotFoundException and never
        // open the other book's file.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(outside, "r"));
    }

    /**
     * Creates missing parent folders, then writes length zero bytes, replacing any existing file.
     */
    private static void write(File file, int length) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[length]);
    }
}
