package com.velmetix.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the category tree. Parent-child links live in CategoryRelationship; leaf categories
 * hold books.
 */
public class Category {

    /**
     * The primary key comes from the server and is never generated, so it must be set before
     * saving.
     */
    @DatabaseField(columnName = "category_id", id = true)
    private Integer categoryID;

    @DatabaseField(index = true)
    private String title;

    @DatabaseField
    private String imageURL;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] image;

    @DatabaseField
    private Boolean leaf;

    /**
     * Reads the category's "data" object; the id comes from its key and is set by the caller.
     */
    public void setPropertiesFromJSON(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either leaves the field
        // null.
        this.title = json.isNull("title") ? null : json.getString("title");
        this.imageURL = json.isNull("image") ? null : json.getString("image");
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Boolean getLeaf() {
        // Rows saved without a leaf value read as non-leaf.
        return (this.leaf == null ? false : this.leaf);
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }
}
