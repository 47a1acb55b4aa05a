package com.velmetix.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.velmetix.MyONApplication;
import com.velmetix.dataservice.BookContentsParser;
import com.velmetix.dataservice.URLReader;
import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.velmetix.model.Page;
import com.velmetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads the book AppState reports as downloading: its contents XML (once; the parser saves the
 * pages), then every page file still missing, from the folder of the contents XML into the
 * folders Book.readyToRead checks. The work runs off the main thread; while any book is still
 * downloading the job is scheduled again through Util (TestJobService). Each time it stores a
 * book's progress it broadcasts BOOK_UPDATED, for an open shelf.
 */
public class BookLoadingService extends JobService {

    public static final String BOOK_UPDATED = "com.velmetix.BOOK_UPDATED";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        final AppState appState = ((MyONApplication) getApplication()).getAppState();
        final Book book = appState.getDownloadingBook("title");

        if (book == null) {
            // Returning false ends the job at once; nothing reschedules it.
            return false;
        }

        // Its own pool thread, so a whole book's files don't hold up the app's serial requests.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadBook(appState, book);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (appState.getDownloadingBook("title") != null) {
                    Util.scheduleJob(BookLoadingService.this);
                }
                // wantsReschedule is false because the next run, if needed, is scheduled through
                // Util above.
                jobFinished(jobParameters, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // true keeps the job alive until jobFinished is called in onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // The system does not reschedule the job, and the running task is not cancelled.
        return false;
    }

    private void loadBook(AppState appState, Book book) {
        // Contents are fetched only while the book has no pages; once any page exists, only files
        // are loaded.
        if (book.getPagesCollection().isEmpty() && !loadContents(book)) {
            book.contentXmlFailureCount++;
            // The shelf refuses a book whose contents failed more than twice, so stop trying and
            // let the other downloading books have their turn.
            if (book.contentXmlFailureCount > 2) {
                // Example: the first and second failures leave the count at 1 and 2 and keep
                // downloading; the third, at 3, stops it.
                book.setDownloading(false);
            }
            saveBook(appState, book);
            return;
        }

        try {
            URL contentsURL = new URL(book.getContentsURL());
            boolean complete = true;

            // Iterates over a copy, so the loop does not walk the live collection.
            for (Page page : book.getPagesCollection().toArray(new Page[0])) {
                // &= rather than &&, so the files of later pages are still fetched after a miss;
                // one miss keeps the book downloading for the next run.
                complete &= loadPageFiles(book, page, contentsURL);

                // Checked after every page, so a book can be marked readable before its last files
                // arrive.
                if (!book.getLoaded() && book.readyToRead(this)) {
                    book.setLoaded(true);
                    // Seconds since the epoch, cast to int.
                    book.renewTimeStamp = (int) (System.currentTimeMillis() / 1000);
                    saveBook(appState, book);
                }
            }

            if (complete) {
                book.setDownloading(false);
            }
        } catch (IOException e) {
            // A write that fails for want of space stops the download; other errors leave the
            // book downloading, to be tried again.
            Log.d("myON", "BookLoadingService: " + e.getMessage());
            // valueOf turns a null message into "null", so contains never meets null.
            String message = String.valueOf(e.getMessage());
            if (message.contains("ENOSPC") || message.contains("No space")) {
                book.setInsufficientStorage(true);
                book.setDownloading(false);
            }
        }

        // Saved on every path that reaches here, complete or not.
        saveBook(appState, book);
    }

    /** Stores the book's progress and tells an open shelf to rebuild its grid. */
    private void saveBook(AppState appState, Book book) {
        appState.saveBook(book);
        sendBroadcast(new Intent(BOOK_UPDATED).setPackage(getPackageName()));
    }

    /**
     * Fetches and parses the contents XML; the parser adds the pages to the book's collection,
     * which saves them.
     */
    private boolean loadContents(Book book) {
        byte[] xmlData = null;

        try {
            xmlData = new URLReader(new URL(book.getContentsURL())).read();
        } catch (MalformedURLException e) {
            Log.d("myON", "BookLoadingService: " + e.getMessage());
        }

        if (xmlData == null) {
            return false;
        }

        BookContentsParser parser = new BookContentsParser(book, xmlData);

        try {
            if (!parser.parseContents()) {
                return false;
            }
        } catch (RuntimeException e) {
            // A spread without its ordinal or a file without its type fails outside the parser's own checks.
            Log.d("myON", "BookLoadingService: " + e);
            return false;
        }

        // Recorded only after a successful parse.
        book.setLowBandwidth(parser.lbAvailable);
        return true;
    }

    /**
     * Returns false when a file could not be fetched; files already on disk are skipped.
     */
    private boolean loadPageFiles(Book book, Page page, URL contentsURL) throws IOException {
        File bookRoot = new File(getDir("Books", MODE_PRIVATE), "book_" + book.getBookID());
        // Audio goes to its own app directory, outside the book's folder.
        File audioDirectory = getDir("audio_" + book.getBookID(), MODE_PRIVATE);

        // An IOException from any file ends the whole page loop in loadBook.
        boolean complete = loadFile(contentsURL, page.getAudioFilename(), audioDirectory);
        complete &= loadFile(contentsURL, page.getVisualFilename(), new File(bookRoot, "svg"));
        complete &= loadFile(contentsURL, page.getTimecodeFilename(), new File(bookRoot, "json"));

        if (page.getImageFilenames() != null) {
            for (String imageFilename : page.getImageFilenames()) {
                complete &= loadFile(contentsURL, imageFilename, new File(bookRoot, "jpg"));
            }
        }

        return complete;
    }

    private boolean loadFile(URL contentsURL, String filename, File directory) throws IOException {
        if (filename == null) {
            // A page without this kind of file counts as done.
            return true;
        }

        File file = new File(directory, filename);

        // A missing or empty file is fetched again; any non-empty file is taken as complete.
        if (file.length() > 0) {
            return true;
        }

        // Page files lie beside the contents XML, so the name resolves against its folder.
        byte[] data = new URLReader(new URL(contentsURL, filename)).read();

        if (data == null) {
            return false;
        }

        // getDir creates only the top directory; the svg, json and jpg subfolders are made here.
        directory.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } catch (IOException e) {
            // No partial file is left to pass for a complete one.
            file.delete();
            throw e;
        } finally {
            out.close();
        }

        return true;
    }
}
