/*
 * Fetches one book's details from the mobile API's books.json and saves each returned book into
 * AppState, creating a local Book when none exists for that id. runRequest wraps a DataHandler in
 * a DataRequest run through AsyncTaskInstrumentation. processJSONObject takes the parsed response
 * object, and updateUI reports the outcome to the result handler without passing any data.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.Book;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoService extends DataService {

    private int bookID;

    private AppState appState;

    public BookInfoService(int bookID, AppState appState, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.bookID = bookID;
        this.appState = appState;
    }

    /**
     * Requires an authenticated user for the token; the book id is an int, so it needs no URL
     * encoding.
     */
    public String getRequestURL() {
        return this.appState.buildMobileAPIRoot(null)
                + "/books.json?token=" + this.appState.getAuthenticatedUser().getAuthenticationToken()
                + "&book=" + this.bookID
                + "&platform=android";
    }

    public void runRequest(URL url) {
        DataRequest<Integer> request = new DataRequest<Integer>(new DataHandler() {
            public void processJSONObject(JSONObject jObject) throws JSONException {
                // The response is an object whose values are book objects; the keys themselves are
                // ignored and the id comes from each book's "book_id".
                for (Iterator iterator = jObject.keys(); iterator.hasNext(); ) {
                    JSONObject jBook = jObject.getJSONObject((String) iterator.next());

                    int bookID = jBook.getInt("book_id");

                    // If we have the book already, just update it
                    Book book = appState.getBookWithID(bookID);

                    // If we have not downloaded this book, create a new local Book instance
                    if (book == null){
                        // Books created here are marked as not demo.
                        book = new Book();
                        book.setBookID(bookID);
                        book.setDemo(false);
                    }

                    // Every returned book, new or existing, is reset to not loaded, not hidden,
                    // downloading and without the insufficient-storage flag before its JSON
                    // properties are applied.
                    book.setLoaded(false);
                    book.setHidden(false);
                    book.setDownloading(true);
                    book.setInsufficientStorage(false);
                    book.setPropertiesFromJSON(jBook);

                    appState.saveBook(book);
                }
            }

            public void updateUI(boolean success) {
                // Success carries no value; callers find the saved books in AppState.
                if(success) {
                    getResultHandler().success();
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
