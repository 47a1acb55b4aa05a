package com.velmetix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.adapters.BookListAdapter;
import com.velmetix.dataservice.BookSearchService;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.model.AppState;
import com.velmetix.model.BookParcel;
import com.velmetix.services.AsyncRequestServiceManager;

import java.util.List;

/**
 * Lists the books found for the extras "searchText" and, optionally, "searchType"; a picked book
 * goes back to the shelf as its BookParcel.
 */
public class BookSearchActivity extends Activity {

    String searchText;
    String searchType;
    AsyncRequestServiceManager requestServiceManager;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_search_activity);
        searchText = getIntent().getStringExtra("searchText");
        searchType = getIntent().getStringExtra("searchType");
        setTitle(searchText);

        gridView = (GridView) findViewById(R.id.book_grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookParcel book = (BookParcel) parent.getAdapter().getItem(position);
                setResult(RESULT_OK, new Intent().putExtra("book", book));
                finish();
            }
        });

        requestServiceManager = new AsyncRequestServiceManager(this, getRequestTag());
        requestServiceManager.addServiceListener(new BookSearchServiceListener(this));
        requestServiceManager.start();
    }

    @Override
    protected void onDestroy() {
        requestServiceManager.stop();
        super.onDestroy();
    }

    String getRequestTag() {
        return "bookSearchActivity" + searchText + (searchType != null ? "_" + searchType : "");
    }

    void setupGrid() {
        AppState appState = ((MyONApplication) getApplication()).getAppState();
        BookSearchService service = new BookSearchService(appState, appState.getActiveUser(), searchText,
                searchType, new ContextResultHandler<List<BookParcel>>(this) {
                    @Override
                    public void handleSuccess(List<BookParcel> books, Context context) {
                        BookSearchActivity activity = (BookSearchActivity) context;
                        activity.gridView.setAdapter(new BookListAdapter(books, activity,
                                activity.requestServiceManager, activity.getRequestTag()));
                    }
                });
        requestServiceManager.startRequest(service, getRequestTag());
    }
}
