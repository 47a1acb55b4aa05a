/*
 * Downloads a user's category tree from the mobile API's categories.json and merges it into
 * AppState. Each category is found by id or created, its properties are updated and its leaf flag
 * is set. A parent-child relationship is saved the first time it is seen, and processCategories
 * recurses into "children" objects of the same shape. Both outcomes are reported to the result
 * handler only when one is set, so the service can also run with a null handler.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.Category;
import com.velmetix.model.CategoryRelationship;
import com.velmetix.model.User;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListService extends DataService {

    private User user;

    private AppState appState;

    public CategoryListService(User user, AppState appState, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.user = user;
        this.appState = appState;
    }

    public String getRequestURL() {
        return this.appState.buildMobileAPIRoot(null)
                + "/categories.json?token=" + this.user.getAuthenticationToken()
                + "&platform=android&lang=" + this.user.getDefaultLanguage();
    }

    public void runRequest(URL url) {
        DataRequest<Object> request = new DataRequest<Object>(new DataHandler() {
            public void processJSONObject(JSONObject jObject) throws JSONException {
                // Top-level categories are processed with a null parent, so no relationship is
                // stored for them.
                processCategories(jObject, null);
            }

            public void updateUI(boolean success) {
                if(success) {
                    if (getResultHandler() != null) {
                        getResultHandler().success();
                    }
                } else {
                    if (getResultHandler() != null) {
                        getResultHandler().failure();
                    }
                }
            }
        });

        AsyncTaskInstrumentation.execute(request, url);
    }

    /**
     * Keys must be decimal category ids. Integer.parseInt throws NumberFormatException on any
     * other key, and that exception is not a JSONException.
     */
    private void processCategories(JSONObject jData, Category parentCategory) throws JSONException {
        Iterator iterator = jData.keys();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            int categoryID = Integer.parseInt(key);

            JSONObject jCategory = jData.getJSONObject(key);
            // Each entry keeps its attributes under "data" and its optional subtree under
            // "children".
            JSONObject jAttributes = jCategory.getJSONObject("data");

            Category category = this.appState.getCategoryWithID(categoryID);

            if (category == null) {
                category = new Category();
                category.setCategoryID(categoryID);
            }

            category.setPropertiesFromJSON(jAttributes);

            // A relationship is created only when AppState has none for this pair, so running the
            // sync again adds no duplicates. A category listed under two parents gets one
            // relationship per parent.
            if ((parentCategory != null) && (this.appState.getCategoryRelationship(parentCategory.getCategoryID(), category.getCategoryID()) == null)){
                CategoryRelationship categoryRelationship = new CategoryRelationship();
                categoryRelationship.setParent(parentCategory);
                categoryRelationship.setChild(category);

                this.appState.saveCategoryRelationship(categoryRelationship);
            }

            if (jCategory.has("children")) {
                category.setLeaf(false);

                // The children are processed and saved before this category's own saveCategory
                // call; recursion goes as deep as the tree.
                processCategories(jCategory.getJSONObject("children"), category);
            } else {
                category.setLeaf(true);
            }

            // Saved after the leaf flag is set, so the stored category reflects whether it has
            // children.
            this.appState.saveCategory(category);
        }
    }
}
