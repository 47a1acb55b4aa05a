/*
 * Carries one book's catalogue details between Android components as a Parcelable. Fields are
 * filled either through the setters or from a server JSON object by setPropertiesFromJSON.
 * writeToParcel packs every non-null field into one Bundle, and CREATOR rebuilds an instance
 * through the private Parcel constructor, which reads that Bundle back. Both directions use the
 * same string keys, so a key renamed on one side and not the other makes that value come back
 * null.
 */
package com.velmetix.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookParcel implements android.os.Parcelable {

    // -- properties -------------------------------------
    // -- read write
    private String archiveCode;
    /**
     * Boxed so an absent value can stay null instead of 0; the parcel code relies on null to
     * decide whether to write the key at all.
     */
    private Double atos;
    private String author;
    private Integer bookID;
    private Integer copyright;
    private String coverURL;
    /**
     * Raw image bytes set only through setCover; JSON import fills coverURL but never this array.
     */
    private byte[] cover;
    private String croppedCoverURL;
    private byte[] croppedCover;
    private String guidedReadingLevel;
    private String illustrator;
    private String lexile;
    private Integer pageCount;
    private String publisher;
    private String publisherImageURL;
    private byte[] publisherImage;
    private String recommendedGradeLevel;
    private String runningTime;
    private String series;
    private String synopsis;
    private String title;

    // -- constructors -----------------------------------
    public BookParcel() {
    }

    /**
     * Reads exactly one Bundle, matching the single writeBundle in writeToParcel, so the Parcel
     * must be positioned at that Bundle.
     */
    private BookParcel(Parcel source) {
        Bundle data = source.readBundle();
        // getString returns null for a missing key, so strings skipped by writeToParcel come back
        // null without any check.
        archiveCode = data.getString("archiveCode");
        // Numbers need containsKey because getDouble and getInt return 0 for a missing key; e.g.
        // an atos never set writes no key and reads back null, while an atos of 0.0 writes the key
        // and reads back 0.0.
        atos = data.containsKey("atos") ? (Double)data.getDouble("atos") : null;
        author = data.getString("author");
        bookID = data.containsKey("bookID") ? (Integer)data.getInt("bookID") : null;
        copyright = data.containsKey("copyright") ? (Integer)data.getInt("copyright") : null;
        coverURL = data.getString("coverURL");
        // getByteArray also returns null for a missing key, so image arrays behave like the
        // strings.
        cover = data.getByteArray("cover");
        croppedCoverURL = data.getString("croppedCoverURL");
        croppedCover = data.getByteArray("croppedCover");
        guidedReadingLevel = data.getString("guidedReadingLevel");
        illustrator = data.getString("illustrator");
        lexile = data.getString("lexile");
        pageCount = data.containsKey("pageCount") ? (Integer)data.getInt("pageCount") : null;
        publisher = data.getString("publisher");
        publisherImageURL = data.getString("publisherImageURL");
        publisherImage = data.getByteArray("publisherImage");
        recommendedGradeLevel = data.getString("recommendedGradeLevel");
        runningTime = data.getString("runningTime");
        series = data.getString("series");
        synopsis = data.getString("synopsis");
        title = data.getString("title");
    }

    // -- implement parcel interface ---------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Bundle lets absent values simply be left out, and the reading constructor detects them
        // by key.
        Bundle data = new Bundle();
        // Null fields are skipped; putDouble and putInt would otherwise unbox null and throw
        // NullPointerException.
        if (null != archiveCode) { data.putString("archiveCode", archiveCode); }
        if (null != atos) { data.putDouble("atos", atos); }
        if (null != author) { data.putString("author", author); }
        if (null != bookID) { data.putInt("bookID", bookID); }
        if (null != copyright) { data.putInt("copyright", copyright); }
        if (null != coverURL) { data.putString("coverURL", coverURL); }
        // The full bytes are written, so the parcel grows with each image it carries.
        if (null != cover) { data.putByteArray("cover", cover); }
        if (null != croppedCoverURL) { data.putString("croppedCoverURL", croppedCoverURL); }
        if (null != croppedCover) { data.putByteArray("croppedCover", croppedCover); }
        if (null != guidedReadingLevel) { data.putString("guidedReadingLevel", guidedReadingLevel); }
        if (null != illustrator) { data.putString("illustrator", illustrator); }
        if (null != lexile) { data.putString("lexile", lexile); }
        if (null != pageCount) { data.putInt("pageCount", pageCount); }
        if (null != publisher) { data.putString("publisher", publisher); }
        if (null != publisherImageURL) { data.putString("publisherImageURL", publisherImageURL); }
        if (null != publisherImage) { data.putByteArray("publisherImage", publisherImage); }
        if (null != recommendedGradeLevel) { data.putString("recommendedGradeLevel", recommendedGradeLevel); }
        if (null != runningTime) { data.putString("runningTime", runningTime); }
        if (null != series) { data.putString("series", series); }
        if (null != synopsis) { data.putString("synopsis", synopsis); }
        if (null != title) { data.putString("title", title); }
        dest.writeBundle(data);
    }

    /**
     * Unparcelling code looks this up by its public static name CREATOR, so the name and modifiers
     * must stay as they are.
     */
    public static final Parcelable.Creator<BookParcel> CREATOR = new Parcelable.Creator<BookParcel>() {
        @Override
        public BookParcel createFromParcel(Parcel source) {
            return new BookParcel(source);
        }

        @Override
        public BookParcel[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new BookParcel[size];
        }
    };

    // -- public methods ---------------------------------

    public void setPropertiesFromJSON(JSONObject json) throws JSONException {
        // Maps server keys onto fields, several under other names: ar_atos to atos, img_url to
        // croppedCoverURL, description to synopsis, lexile_label to lexile, and publisher_title,
        // publisher_logo and series_title. isNull is true for a missing key and for JSON null
        // alike, so either one clears the field. bookID and the three byte arrays are left
        // untouched.
        this.setArchiveCode(json.isNull("archive_code") ? null : json.getString("archive_code"));
        // getDouble throws JSONException when the value can't be read as a number; fields set on
        // earlier lines keep their new values, so a failure leaves the object partly updated.
        this.setAtos(json.isNull("ar_atos") ? null : json.getDouble("ar_atos"));
        this.setAuthor(json.isNull("author") ? null : json.getString("author"));
        this.setCopyright(json.isNull("copyright") ? null : json.getInt("copyright"));
        this.setCoverURL(json.isNull("cover") ? null : json.getString("cover"));
        this.setCroppedCoverURL(json.isNull("img_url") ? null : json.getString("img_url"));
        this.setSynopsis(json.isNull("description") ? null : json.getString("description"));
        this.setGuidedReadingLevel(json.isNull("guided_reading_level") ? null : json.getString("guided_reading_level"));
        this.setIllustrator(json.isNull("illustrator") ? null : json.getString("illustrator"));
        this.setLexile(json.isNull("lexile_label") ? null : json.getString("lexile_label"));
        // e.g. a page_count of 32 sets pageCount to 32, while a missing page_count sets it to null
        // rather than 0.
        this.setPageCount(json.isNull("page_count") ? null : json.getInt("page_count"));
        this.setPublisher(json.isNull("publisher_title") ? null : json.getString("publisher_title"));
        this.setPublisherImageURL(json.isNull("publisher_logo") ? null : json.getString("publisher_logo"));
        this.setRecommendedGradeLevel(json.isNull("recommended_grade_level") ? null : json.getString("recommended_grade_level"));
        this.setRunningTime(json.isNull("running_time") ? null : json.getString("running_time"));
        this.setSeries(json.isNull("series_title") ? null : json.getString("series_title"));
        this.setTitle(json.isNull("title") ? null : json.getString("title"));
    }

    // -- accessors --------------------------------------

    public String getArchiveCode() { return archiveCode; }
    /**
     * Setters store the value with no checks; setPropertiesFromJSON goes through them, so logic
     * added here also runs on JSON import.
     */
    public void setArchiveCode(String v) { archiveCode = v; }

    public Double getAtos() { return atos; }
    public void setAtos(Double v) { atos = v; }

    public String getAuthor() { return author; }
    public void setAuthor(String v) { author = v; }

    public Integer getBookID() { return bookID; }
    /**
     * The only way to set bookID, since JSON import does not read it.
     */
    public void setBookID(Integer v) { bookID = v; }

    public Integer getCopyright() { return copyright; }
    public void setCopyright(Integer v) { copyright = v; }

    public String getCoverURL() { return coverURL; }
    public void setCoverURL(String v) { coverURL = v; }

    /**
     * Returns the stored array itself, so a caller's changes show in this object and in the next
     * parcel written from it.
     */
    public byte[] getCover() { return cover; }
    public void setCover(byte[] v) { cover = v; }

    public String getCroppedCoverURL() { return croppedCoverURL; }
    public void setCroppedCoverURL(String v) { croppedCoverURL = v; }

    public byte[] getCroppedCover() { return croppedCover; }
    public void setCroppedCover(byte[] v) { croppedCover = v; }

    public String getGuidedReadingLevel() { return guidedReadingLevel; }
    public void setGuidedReadingLevel(String v) { guidedReadingLevel = v; }

    public String getIllustrator() { return illustrator; }
    public void setIllustrator(String v) { illustrator = v; }

    public String getLexile() { return lexile; }
    public void setLexile(String v) { lexile = v; }

    public Integer getPageCount() { return pageCount; }
    public void setPageCount(Integer v) { pageCount = v; }

    public String getPublisher() { return publisher; }
    public void setPublisher(String v) { publisher = v; }

    public String getPublisherImageURL() { return publisherImageURL; }
    public void setPublisherImageURL(String v) { publisherImageURL = v; }

    public byte[] getPublisherImage() { return publisherImage; }
    public void setPublisherImage(byte[] v) { publisherImage = v; }

    public String getRecommendedGradeLevel() { return recommendedGradeLevel; }
    public void setRecommendedGradeLevel(String v) { recommendedGradeLevel = v; }

    public String getRunningTime() { return runningTime; }
    public void setRunningTime(String v) { runningTime = v; }

    public String getSeries() { return series; }
    public void setSeries(String v) { series = v; }

    public String getSynopsis() { return synopsis; }
    public void setSynopsis(String v) { synopsis = v; }

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
}
