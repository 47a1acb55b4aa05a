/*
 * Maps one page of a book to an ORMLite row holding its media filenames, labels, page number and
 * ordinal. A foreign link ties it to its Book, and a lazy collection reaches the PageReadStatistic
 * rows that point back to it. Setters and getters copy references only; getReadStatistics opens a
 * database iterator over the statistics.
 */
package com.velmetix.model;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class Page {

    // -- properties -------------------------------------
    @DatabaseField(generatedId = true)
    private int                 pageID;

    @DatabaseField
    private String    audioFilename;
    /**
     * SERIALIZABLE stores the whole array as one Java-serialized blob, so its entries cannot be
     * matched in SQL queries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] imageFilenames;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] labels;
    /**
     * Indexed for lookups by page number; ordinal is a separate value without an index.
     */
    @DatabaseField(index=true)
    private Integer pageNumber;
    @DatabaseField
    private Integer ordinal;
    @DatabaseField
    private String    timecodeFilename;
    @DatabaseField
    private String    visualFilename;

    /**
     * Only the Book's id is stored, so a loaded Page holds a Book with just that id filled unless
     * it is refreshed through its DAO.
     */
    @DatabaseField(foreign = true, index = true)
    private Book book;

    /**
     * Assigned by ORMLite when a Page is read through a DAO; on a Page made with new it stays
     * null.
     */
    @ForeignCollectionField
    LazyForeignCollection<PageReadStatistic, Integer> readStatistics;

    // -- accessors --------------------------------------
    public String getAudioFilename() {
        return audioFilename;
    }

    public void setAudioFilename(String audioFilename) {
        this.audioFilename = audioFilename;
    }

    public String[] getImageFilenames() {
        return imageFilenames;
    }

    public void setImageFilenames(String[] imageFilenames) {
        this.imageFilenames = imageFilenames;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public int getPageID() {
        return pageID;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getVisualFilename() {
        return visualFilename;
    }

    public void setVisualFilename(String visualFilename) {
        this.visualFilename = visualFilename;
    }

    public String getTimecodeFilename() {
        return timecodeFilename;
    }

    public void setTimecodeFilename(String smilFilename) {
        this.timecodeFilename = smilFilename;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public CloseableIterator<PageReadStatistic> getReadStatistics() {
        // Each call opens a new iterator backed by a database cursor that the caller must close;
        // on a Page not loaded from the database readStatistics is null and this throws
        // NullPointerException.
        return readStatistics.iterator();
    }
}
