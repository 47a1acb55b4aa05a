/*
 * Turns a JSON array of search suggestions into rows of an in-memory cursor and installs it as the
 * suggestions adapter of the owning category activity's search field. Each suggestion object needs
 * title and type strings. The cursor keeps title and type in separate columns, which
 * BookCategorySuggestionListener reads back on a click, plus a combined column that is the only
 * one displayed.
 */
package com.velmetix.activities;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.widget.SimpleCursorAdapter;

import com.velmetix.dataservice.ContextResultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BookCategorySuggestionHandler extends ContextResultHandler<JSONArray> {
    private final BookCategorySearchListener owner;

    BookCategorySuggestionHandler(BookCategorySearchListener owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void handleSuccess(JSONArray result, Context context) {
        // SimpleCursorAdapter needs an _id column in its cursor, hence BaseColumns._ID.
        String[] columns = new String[] {
                BaseColumns._ID,
                "display_text",
                "title",
                "type" };
        MatrixCursor cursor = new MatrixCursor(columns);

        {
            // id counts only rows actually added, so skipped entries leave no gaps: if item 1 of 3
            // lacks a title, the other two get ids 0 and 1.
            int id = 0;
            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject jsonObject = result.getJSONObject(i);
                    String title = jsonObject.getString("title");
                    String type = jsonObject.getString("type");
                    // A suggestion titled Robinson of type Author is displayed as "Robinson
                    // (Author)".
                    cursor.addRow(new String[] {
                            Integer.toString(id++),
                            title + " (" + type + ")",
                            title,
                            type });
                } catch (JSONException exc) {
                    // skip malformed suggestions
                }
            }
        }

        String[] displayField = new String[] {
                "display_text" };
        int[] displayViews = new int[] {
                android.R.id.text1 };
        SimpleCursorAdapter adapter =
                new SimpleCursorAdapter(owner.activity, android.R.layout.simple_list_item_1,
                                        cursor, displayField, displayViews);
        // Replaces any earlier adapter; an empty array gives an empty cursor and so an empty
        // suggestion list.
        owner.activity.searchField.setSuggestionsAdapter(adapter);
    }
}
