/*
 * Stores one language option as a database row keyed by its code, filled from a server JSON
 * object. setPropertiesFromJSON maps snake_case keys onto private setters, so it is the only
 * method here that changes the stored fields. isUserDefault has no column, so it lives only in
 * memory.
 */
package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class Language {
    // --------------------------------------------------------

    // ------ PROPERTIES --------------------------------------

    // ID OF RESULT, MUST BE UNIQUE!
    @DatabaseField(id = true)
    private String code;

    @DatabaseField
    private String dir;

    @DatabaseField
    private String enTitle;

    @DatabaseField
    private String title;

    @DatabaseField
    private String langCode;

    @DatabaseField
    private String region;

    @DatabaseField
    private String regionCode;

    public boolean isUserDefault = false;

    // --------------------------------------------------------

    // ------ PUBLIC METHODS ----------------------------------

    public void setPropertiesFromJSON(JSONObject jsonObject) throws JSONException {
        // NULL CHECKS FIRST SO MISSING VALUES DON'T THROW
        setCode(jsonObject.isNull("code") ? null : jsonObject.getString("code"));
        // Each key is read on its own; en_title maps to enTitle, lang_code to langCode and
        // region_code to regionCode, and a missing key sets null.
        setDir(jsonObject.isNull("dir") ? null : jsonObject.getString("dir"));
        setEnTitle(jsonObject.isNull("en_title") ? null : jsonObject.getString("en_title"));
        setTitle(jsonObject.isNull("title") ? null : jsonObject.getString("title"));
        setLangCode(jsonObject.isNull("lang_code") ? null : jsonObject.getString("lang_code"));
        setRegion(jsonObject.isNull("region") ? null : jsonObject.getString("region"));
        setRegionCode(jsonObject.isNull("region_code") ? null : jsonObject.getString("region_code"));
    }

    // --------------------------------------------------------

    // ------ GETTERS / SETTERS -------------------------------

    private void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    private void setRegion(String region) {
        this.region = region;
    }

    private void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only enTitle and code have getters; the other columns can be read only through the database.
     */
    public String getEnTitle() {
        return enTitle;
    }

    private void setEnTitle(String enTitle) {
        this.enTitle = enTitle;
    }

    private void setDir(String dir) {
        this.dir = dir;
    }

    private void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
