/*
 * Loads the books of one category for the active user and hands them to the result handler as a
 * list of BookParcel, sorted by title. Unlike BookInfoService, nothing is saved to AppState.
 * runRequest builds a DataRequest whose handler collects the books in processJSONObject and
 * delivers them, or reports failure, in updateUI.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.BookParcel;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListService extends DataService {

    private int categoryID;

    private AppState appState;

    public BookListService(int categoryID, AppState appState, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.categoryID = categoryID;
        this.appState = appState;
    }

    /**
     * With no active user this returns an empty string, which new URL rejects, so
     * DataService.start reports failure and sends no request.
     */
    public String getRequestURL() {
        if(this.appState.getActiveUser() != null) {
            return (this.appState.buildMobileAPIRoot(null) + "/categories_books.json?token=" + this.appState.getActiveUser().getAuthenticationToken() + "&category=" + this.categoryID + "&platform=android");
        } else {
            return "";
        }
    }

    public void runRequest(URL url) {
        DataRequest<List<BookParcel>> request = new DataRequest<List<BookParcel>>(new DataHandler() {
            // Belongs to this handler only; processJSONObject fills it and updateUI passes it on.
            private List<BookParcel> books = new ArrayList<BookParcel>();

            public void processJSONObject(JSONObject jObject) throws JSONException {
                // Each value in the response object is one book; its key is not used.
                for (Iterator iterator = jObject.keys(); iterator.hasNext(); ) {
                    JSONObject jBook = jObject.getJSONObject((String) iterator.next());

                    int bookID = jBook.getInt("book_id");

                    BookParcel book = new BookParcel();
                    book.setBookID(bookID);
                    book.setPropertiesFromJSON(jBook);

                    this.books.add(book);
                }

                // String.compareTo is case-sensitive, so for example "Zebra" sorts before "apple".
                Collections.sort(books, new Comparator<BookParcel>() {
                    @Override
                    public int compare(BookParcel lhs, BookParcel rhs) {
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }
                });
            }

            public void updateUI(boolean success) {
                if(success) {
                    // The list passed is empty when the response holds no books.
                    getResultHandler().success(books);
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
