/*
 * Maps one row of the ORMLite user table to a Java object, filled from a server JSON object by
 * setPropertiesFromJSON and stored or read by ORMLite through the annotated fields. Most accessors
 * pass values straight through. The authentication token is encrypted on write and decrypted on
 * read on API 19 and later. The name setters replace empty strings with fixed defaults. The three
 * statistic collections are lazy ORMLite foreign collections read through closeable iterators.
 */
package com.velmetix.model;

import android.os.Build;

import com.velmetix.util.AesGcmCryptor;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/* The mobile database's representation of the user table in the primary
 * data source
 *
 */

@DatabaseTable
public class User {
    /**
     * Column name of the primary key; the id is assigned rather than generated, so userID must be
     * set before the row is created.
     */
    public static final String ID_FIELD_NAME = "user_id";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private Integer userID;

    @DatabaseField
    private Integer aclGroupID;

    @DatabaseField(index = true)
    private Boolean active;
    /**
     * ORMLite reads and writes this field directly, so on API 19 and later the column holds the
     * ciphertext produced by setAuthenticationToken, not the plain token.
     */
    @DatabaseField(index = true)
    private String authenticationToken;
    @DatabaseField(index = true)
    private String firstName;
    @DatabaseField(index = true)
    private String lastName;
    @ForeignCollectionField
    LazyForeignCollection<BookOpenedStatistic, Integer> bookOpenedStatistics;
    @ForeignCollectionField
    LazyForeignCollection<PageReadStatistic, Integer> pageReadStatistics;
    @ForeignCollectionField
    LazyForeignCollection<BookClosedStatistic, Integer> bookClosedStatistics;
    @DatabaseField
    private String username;
    @DatabaseField
    public String hiddenBookIDs;
    @DatabaseField
    private Integer buildingID;

    @DatabaseField
    private String defaultLanguage;

    @DatabaseField(index = true)
    private Boolean hidden;
    @DatabaseField
    private Long baseReadingTime;

    @DatabaseField(index = true)
    private java.util.Date lastSyncTimestamp;

    @DatabaseField
    private String profileImageURL;

    //dataType is used in the DatabaseField annotation to signify a different type.
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] profileImage;

    @DatabaseField
    private String langJson;

    /**
     * getInt and getString throw JSONException on a missing key, and setters that already ran keep
     * their new values. time_spent_reading and profile_img_url become null when absent or JSON
     * null. The id, active flag, token and remaining columns are left unchanged.
     */
    public void setPropertiesFromJSON(JSONObject paramsJson) throws JSONException {
        setAclGroupID(paramsJson.getInt("acl_group_id"));
        setBaseReadingTime(paramsJson.isNull("time_spent_reading") ? null : paramsJson.getLong("time_spent_reading"));
        setFirstName(paramsJson.getString("first_name"));
        setLastName(paramsJson.getString("last_name"));
        setProfileImageURL(paramsJson.isNull("profile_img_url") ? null : paramsJson.getString("profile_img_url"));
        setUsername(paramsJson.getString("username"));
    }

    /**
     * True only when the ACL group ID equals 3; the Integer is unboxed for the comparison, so a
     * null group ID throws NullPointerException.
     */
    public boolean isTeacher() {
        return getAclGroupID() == 3;
    }

    public Integer getAclGroupID() {
        return aclGroupID;
    }

    public void setAclGroupID(Integer aclGroupID) {
        this.aclGroupID = aclGroupID;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Decrypts with AppState.PASSWORD on API 19 (KITKAT) and later. On a CryptoException the
     * stored string is returned as is, which is also the plain token when setAuthenticationToken
     * stored it unencrypted. Below API 19 the field is plain text.
     */
    public String getAuthenticationToken() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AesGcmCryptor cryptor = new AesGcmCryptor();
            try {
                return cryptor.decryptString(AppState.PASSWORD.toCharArray(), authenticationToken);
            }
            catch (AesGcmCryptor.CryptoException ex) {
                ex.printStackTrace(); // TODO: deal with exception?
                return authenticationToken;
            }
        }
        else {
            return authenticationToken;
        }
    }

    /**
     * Encrypts with the same AppState.PASSWORD, so the token round-trips only through this setter
     * and getAuthenticationToken; on a CryptoException the plain token is stored instead.
     */
    public void setAuthenticationToken(String authenticationToken) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AesGcmCryptor cryptor = new AesGcmCryptor();
            try {
                this.authenticationToken = cryptor.encryptString(AppState.PASSWORD.toCharArray(), authenticationToken);
            }
            catch (AesGcmCryptor.CryptoException ex) {
                ex.printStackTrace(); //TODO: deal with exception?
                this.authenticationToken = authenticationToken;
            }
        }
        else {
            this.authenticationToken = authenticationToken;
        }
    }

    public Long getBaseReadingTime() {
        return baseReadingTime;
    }

    public void setBaseReadingTime(Long baseReadingTime) {
        this.baseReadingTime = baseReadingTime;
    }

    public Integer getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(Integer buildingID) {
        this.buildingID = buildingID;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * An empty first name is stored as "District"; a null argument throws NullPointerException
     * from equals.
     */
    public void setFirstName(String firstName) {
        if(firstName.equals("")) {
            this.firstName = "District";
        } else {
            this.firstName = firstName;
        }
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Same rule with "Admin", so a user whose names are both empty reads "District Admin".
     */
    public void setLastName(String lastName) {
        if(lastName.equals("")) {
            this.lastName = "Admin";
        } else {
            this.lastName = lastName;
        }
    }

    public void setLangJson(String langJson) {
        this.langJson = langJson;
    }

    public String getLangJson() {
        return langJson;
    }

    public java.util.Date getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(java.util.Date lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public String getProfileImageURL() {return profileImageURL; }

    public void setProfileImageURL(String profileImageURL) {this.profileImageURL = profileImageURL; }

    public byte[] getProfileImage() {return profileImage; }

    public void setProfileImage (byte[] profileImage) {this.profileImage = profileImage; }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // "Ann" and "Smith" give "Ann S.". A null or empty last name is appended unchanged, giving
        // "Ann null" or "Ann " with a trailing space.
        if(lastName == null || lastName.isEmpty()){
            return firstName + " " + lastName;
        }
        return firstName + " " + lastName.charAt(0) + ".";
    }

    /**
     * Each of these three getters returns an iterator that keeps a database connection open until
     * it is closed or iterated to the end, so callers should close it.
     */
    public CloseableIterator<BookOpenedStatistic> getBookOpenedStatistics() {
        return bookOpenedStatistics.iterator();
    }

    public CloseableIterator<PageReadStatistic> getPageReadStatistics() {
        return pageReadStatistics.iterator();
    }

    public CloseableIterator<BookClosedStatistic> getBookClosedStatistics() {
        return bookClosedStatistics.iterator();
    }

    /**
     * Sets the same field as setLastSyncTimestamp.
     */
    public void setLastSync(java.util.Date date) {
        lastSyncTimestamp = date;
    }
}
