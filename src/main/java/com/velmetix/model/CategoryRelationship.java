package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links a parent category to one of its children; AppState queries the parent_id and child_id
 * columns.
 */
public class CategoryRelationship {

    /**
     * Only a row key. The parent and child columns are named explicitly because AppState queries
     * them by those names.
     */
    @DatabaseField(generatedId = true)
    private Integer relationshipID;

    @DatabaseField(columnName = "parent_id", foreign = true, index = true)
    private Category parent;

    @DatabaseField(columnName = "child_id", foreign = true, index = true)
    private Category child;

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public void setChild(Category child) {
        this.child = child;
    }
}
