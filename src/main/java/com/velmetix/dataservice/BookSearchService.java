/*
 * Runs a text search against the mobile API's search.json for a given user and hands the matches
 * to the result handler as a list of BookParcel. The query and the optional type are URL-encoded
 * into the request URL. runRequest builds a DataRequest whose handler reads a JSON array in
 * processJSONArray and delivers the list, or reports failure, in updateUI.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.BookParcel;
import com.velmetix.model.User;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSearchService extends DataService {

    private AppState appState;

    private User user;

    private String searchText;
    private String searchType;

    /**
     * The user is passed in explicitly, so its token is used rather than AppState's active user.
     */
    public BookSearchService(AppState appState, User user, String searchText, String type, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.appState = appState;
        this.user = user;

        this.searchText = searchText;
        this.searchType = type;
    }

    public String getRequestURL() {
        // Stays null if encoding throws.
        String url = null;

        try {
            // The query is encoded as UTF-8 form data, so for example "red fox" becomes red+fox.
            url = appState.buildMobileAPIRoot(null)
                    + "/search.json?token=" + this.user.getAuthenticationToken()
                    + "&q=" + URLEncoder.encode(this.searchText, "UTF-8")
                    + "&maxResults=40"
                    + "&platform=android";

            // The type parameter is sent only when a type was given.
            if (this.searchType != null) {
                url = url + "&type=" + URLEncoder.encode(this.searchType, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            // Do nothing
        }

        return url;
    }

    public void runRequest(URL url) {
        DataRequest<List<BookParcel>> request = new DataRequest<List<BookParcel>>(new DataHandler() {
            private List<BookParcel> books = new ArrayList<BookParcel>();

            // The response is a JSON array, and results keep the server's order; unlike
            // BookListService, nothing here sorts them.
            public void processJSONArray(JSONArray jArray) throws JSONException {
                for (int i = 0; i < jArray.length(); ++i) {
                    JSONObject jBook = jArray.getJSONObject(i);

                    int bookID = jBook.getInt("book_id");

                    BookParcel book = new BookParcel();
                    book.setBookID(bookID);
                    book.setPropertiesFromJSON(jBook);

                    this.books.add(book);
                }
            }

            public void updateUI(boolean success) {
                if(success) {
                    getResultHandler().success(books);
                } else {
                    getResultHandler().failure();
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }
}
