package com.velmetix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.adapters.BookCategoryAdapter;
import com.velmetix.activities.adapters.BookListAdapter;
import com.velmetix.dataservice.BookListService;
import com.velmetix.dataservice.CategoryListService;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.model.AppState;
import com.velmetix.model.BookParcel;
import com.velmetix.model.Category;
import com.velmetix.services.AsyncRequestServiceManager;

import java.util.List;

/**
 * The catalogue: the top-level categories (category null), a category's children, or the books of
 * a leaf category. A picked book goes back to the shelf as its BookParcel.
 */
public class BookCategoryActivity extends Activity {

    private static final int PICK_BOOK = 1;

    Category category;
    AsyncRequestServiceManager requestServiceManager;
    SearchView searchField;
    private GridView gridView;
    private AppState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_category_activity);
        appState = ((MyONApplication) getApplication()).getAppState();
        if (getIntent().hasExtra("categoryID")) {
            category = appState.getCategoryWithID(getIntent().getIntExtra("categoryID", 0));
        }
        setTitle(category != null ? category.getTitle() : "Catalogue");

        searchField = (SearchView) findViewById(R.id.search_field);
        searchField.setOnQueryTextListener(new BookCategorySearchListener(this, appState));
        searchField.setOnSuggestionListener(new BookCategorySuggestionListener(this));

        gridView = (GridView) findViewById(R.id.book_grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Category) {
                    Intent intent = new Intent(BookCategoryActivity.this, BookCategoryActivity.class);
                    intent.putExtra("categoryID", (int) ((Category) item).getCategoryID());
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("book", (BookParcel) item));
                    finish();
                }
            }
        });

        requestServiceManager = new AsyncRequestServiceManager(this, getRequestTag());
        requestServiceManager.addServiceListener(new BookCategoryServiceListener(this));
        requestServiceManager.start();
    }

    @Override
    protected void onDestroy() {
        requestServiceManager.stop();
        super.onDestroy();
    }

    /**
     * Child categories and searches are started for a result, so a book picked there comes back
     * through this activity to the shelf.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivityForResult(intent, PICK_BOOK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_BOOK && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public AsyncRequestServiceManager getRequestServiceManager() {
        return requestServiceManager;
    }

    public String getRequestTag() {
        return "bookCategoryActivity" + (category != null ? category.getCategoryID() : "");
    }

    void setupGrid() {
        if (category == null) {
            // Show the stored tree at once, then again once it is refreshed for the user's language.
            showCategories(appState.getTopLevelCategoryList());
            CategoryListService service = new CategoryListService(appState.getActiveUser(), appState,
                    new ContextResultHandler(this) {
                        @Override
                        public void handleSuccess(Context context) {
                            ((BookCategoryActivity) context).showCategories(appState.getTopLevelCategoryList());
                        }
                    });
            requestServiceManager.startRequest(service, getRequestTag());
        } else if (!category.getLeaf()) {
            showCategories(appState.getChildCategoryList(category));
        } else {
            BookListService service = new BookListService(category.getCategoryID(), appState,
                    new ContextResultHandler<List<BookParcel>>(this) {
                        @Override
                        public void handleSuccess(List<BookParcel> books, Context context) {
                            ((BookCategoryActivity) context).showBooks(books);
                        }
                    });
            requestServiceManager.startRequest(service, getRequestTag());
        }
    }

    private void showCategories(List<Category> categories) {
        gridView.setAdapter(new BookCategoryAdapter(categories, this));
    }

    private void showBooks(List<BookParcel> books) {
        gridView.setAdapter(new BookListAdapter(books, this, requestServiceManager, getRequestTag()));
    }
}
