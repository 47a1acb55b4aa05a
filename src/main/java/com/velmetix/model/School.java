package com.velmetix.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school found by the building search; not stored.
 */
public class School {

    private Integer buildingID;

    private String name;

    public void setPropertiesFromJSON(JSONObject json) throws JSONException {
        // Either key missing throws JSONException, so a School always has an id and a name.
        this.buildingID = json.getInt("building_id");
        this.name = json.getString("name");
    }

    public Integer getBuildingID() {
        return buildingID;
    }

    /**
     * The name is what the school field's suggestion list shows.
     */
    @Override
    public String toString() {
        return name;
    }
}
