/*
 * Holds a book's metadata as an ORMLite table row and checks the book's downloaded files on disk.
 * setPropertiesFromJSON copies server JSON into the columns, while the id, the image bytes and the
 * state flags are set through setters. readyToRead and hasCorruptedFile walk the pages foreign
 * collection and look for each page's audio, svg, json and jpg files in directories the Context
 * gives. Audio files sit under "audio_<id>" and the rest under "book_<id>" inside "Books".
 * deleteFiles removes those same two directories.
 */
package com.velmetix.model;

import android.content.Context;
import android.util.Log;

import com.velmetix.util.FileUtils;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book represents information about a book. Books themselves are downloaded from the web and
 * stored as a set of asset files, but the database stores all meta-information about the book that
 * allows it to be searched, filtered, sorted, etc.
 *
 */
public class Book {
  /**
   * Primary key. setPropertiesFromJSON leaves it alone, so it is set only through setBookID, and
   * it also names the book's directories on disk.
   */
  @DatabaseField (id = true)
  private Integer bookID;

  @DatabaseField
  private String archiveCode;

  @DatabaseField
  private Double atos;

  @DatabaseField
  private String author;

  @DatabaseField
  private Integer copyright;

  @DatabaseField
  private String coverURL;

  /**
   * The image bytes are stored inline in the row as a blob, apart from the URL held in coverURL.
   */
  @DatabaseField(dataType=DataType.BYTE_ARRAY)
  private byte[] cover;

  @DatabaseField
  private String croppedCoverURL;

  @DatabaseField(dataType=DataType.BYTE_ARRAY)
  private byte[] croppedCover;

  @DatabaseField
  private Boolean demo;

  @DatabaseField
  private String contentsURL;

  /**
   * hidden and title are indexed, which speeds queries that filter or sort on them.
   */
  @DatabaseField(index=true)
  private Boolean hidden;

  @DatabaseField
  private String guidedReadingLevel;

  @DatabaseField
  private String illustrator;

  @DatabaseField
  private String lexile;

  @DatabaseField
  private Integer pageCount;

  @DatabaseField
  private String publisher;

  @DatabaseField
  private String publisherImageURL;

  @DatabaseField(dataType=DataType.BYTE_ARRAY)
  private byte[] publisherImage;

  @DatabaseField
  private String recommendedGradeLevel;

  @DatabaseField
  private String runningTime;

  @DatabaseField
  private String series;

  @DatabaseField
  private String synopsis;

  @DatabaseField(index=true)
  private String title;

  @DatabaseField
  private Boolean insufficientStorage;

  @DatabaseField
  private Boolean lowBandwidth;

  /**
   * The three state flags start false on new objects, but a row with a null column reads back as
   * null, which the getters turn into false.
   */
  @DatabaseField
  private Boolean loaded = false;

  @DatabaseField
  private Boolean downloading = false;

  @DatabaseField
  private Boolean upgrading = false;

  /**
   * Public and assigned directly, with no accessor, and setPropertiesFromJSON does not fill it.
   */
  @DatabaseField
  public int renewTimeStamp;

  @DatabaseField
  public int contentXmlFailureCount = 0;

  /**
   * Filled by ORMLite when the book is read through a DAO, and being lazy, each size, toArray or
   * iterator call queries the database. It stays null on a Book built with new, so the page checks
   * and getPages need a book loaded from the database.
   */
  @ForeignCollectionField
  LazyForeignCollection<Page, Integer> pages;

  @ForeignCollectionField
  LazyForeignCollection<BookOpenedStatistic, Integer> openedStatistics;

  @ForeignCollectionField
  LazyForeignCollection<BookClosedStatistic, Integer> closedStatistics;

  /**
   * These three fields carry no DatabaseField annotation, so they live only in memory and are lost
   * when the row is reloaded.
   */
  public boolean isSetReady = false;

  public int retry = 0;

  public int rejectedUsersNumber;

  /**
   * Each key is read only if it is present and not JSON null, and otherwise the field is set to
   * null, so a missing key clears a stored value. Server key names differ from field names: "xml"
   * fills contentsURL, "img_url" fills croppedCoverURL and "description" fills synopsis.
   */
  public void setPropertiesFromJSON(JSONObject json) throws JSONException {
    /* bookID is not set from the JSON */
    this.setArchiveCode(json.isNull("archive_code")?null:json.getString("archive_code"));
    // getDouble and getInt throw JSONException when a present value is not a number, and the
    // setters that already ran stay applied.
    this.setAtos(json.isNull("ar_atos")?null:json.getDouble("ar_atos"));
    this.setAuthor(json.isNull("author")?null:json.getString("author"));

    this.setContentsURL(json.isNull("xml")?null:json.getString("xml"));

    this.setCopyright(json.isNull("copyright")?null:json.getInt("copyright"));
    this.setCoverURL(json.isNull("cover")?null:json.getString("cover"));
    this.setCroppedCoverURL(json.isNull("img_url")?null:json.getString("img_url"));
    this.setSynopsis(json.isNull("description")?null:json.getString("description"));
    this.setGuidedReadingLevel(json.isNull("guided_reading_level")?null:json.getString("guided_reading_level"));
    this.setIllustrator(json.isNull("illustrator")?null:json.getString("illustrator"));
    this.setLexile(json.isNull("lexile_label")?null:json.getString("lexile_label"));

    this.setPageCount(json.isNull("page_count")?null:json.getInt("page_count"));
    this.setPublisher(json.isNull("publisher_title")?null:json.getString("publisher_title"));
    this.setPublisherImageURL(json.isNull("publisher_logo")?null:json.getString("publisher_logo"));
    this.setRecommendedGradeLevel(json.isNull("recommended_grade_level")?null:json.getString("recommended_grade_level"));
    this.setRunningTime(json.isNull("running_time")?null:json.getString("running_time"));
    this.setSeries(json.isNull("series_title")?null:json.getString("series_title"));
    this.setTitle(json.isNull("title")?null:json.getString("title"));
  }

  public String getArchiveCode() {
    return archiveCode;
  }

  public void setArchiveCode(String archiveCode) {
    this.archiveCode = archiveCode;
  }

  public Double getAtos() {
    return atos;
  }

  public void setAtos(Double atos) {
    this.atos = atos;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public Integer getBookID() {
    return bookID;
  }

  public void setBookID(Integer bookID) {
    this.bookID = bookID;
  }

  public String getContentsURL() {
    return contentsURL;
  }

  public void setContentsURL(String contentsURL) {
    this.contentsURL = contentsURL;
  }

  public Integer getCopyright() {
    return copyright;
  }

  public void setCopyright(Integer copyright) {
    this.copyright = copyright;
  }

  public String getCoverURL() {
    return coverURL;
  }

  public void setCoverURL(String coverURL) {
    this.coverURL = coverURL;
  }

  public byte[] getCover() {
    return cover;
  }

  public void setCover(byte[] cover) {
    this.cover = cover;
  }

  public String getCroppedCoverURL() {
    return croppedCoverURL;
  }

  public void setCroppedCoverURL(String coverImage) {
    this.croppedCoverURL = coverImage;
  }

  public byte[] getCroppedCover() {
    return croppedCover;
  }

  public void setCroppedCover(byte[] croppedCover) {
    this.croppedCover = croppedCover;
  }

  public Boolean getDemo() {
    return demo;
  }

  public void setDemo(Boolean demo) {
    this.demo = demo;
  }

  /**
   * Unlike getLoaded, a null here is written back into the field as false, so the object changes
   * on read. setDownloading takes a primitive and cannot set null.
   */
  public Boolean getDownloading() {
    if (downloading == null) {
      downloading = false;
    }
    return downloading;
  }
  public void setDownloading(boolean downloading) {
    this.downloading = downloading;
  }
  public Boolean getHidden() {
    return hidden;
  }

  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  public String getGuidedReadingLevel() {
    return guidedReadingLevel;
  }

  public void setGuidedReadingLevel(String guidedReadingLevel) {
    this.guidedReadingLevel = guidedReadingLevel;
  }

  public String getIllustrator() {
    return illustrator;
  }

  public void setIllustrator(String illustrator) {
    this.illustrator = illustrator;
  }

  public Boolean getInsufficientStorage() {
    return insufficientStorage;
  }

  public void setInsufficientStorage(Boolean insufficientStorage) {
    this.insufficientStorage = insufficientStorage;
  }

  public String getLexile() {
    return lexile;
  }

  public void setLexile(String lexile) {
    this.lexile = lexile;
  }

  public Boolean getLoaded() {
    return (this.loaded == null? false : this.loaded);
  }

  public void setLoaded(Boolean loaded) {
    this.loaded = loaded;
  }

  public Boolean getUpgrading() {
    return (this.upgrading == null? false : this.upgrading);
  }

  public void setUpgrading(Boolean changed) {
    this.upgrading = changed;
  }

  /**
   * Same write-back of false as getDownloading.
   */
  public Boolean getLowBandwidth() {
    if (lowBandwidth == null) {
      lowBandwidth = false;
    }
    return lowBandwidth;
  }
  public void setLowBandwidth(Boolean lowBandwidth) {
    this.lowBandwidth = lowBandwidth;
  }

  /**
   * Indicates if the book is adequately ready to put on the shelf. Demo books are always ready;
   * otherwise the audio, visual, timecode and image files of the first 20% of the pages must be
   * present (and, except for audio, non-empty).
   *
   * @param context used to locate the app's private storage directories
   * @return True if the book is ready, false otherwise
   */
  public Boolean readyToRead(Context context) {
    // Context.getDir creates a missing directory, so this check can create the audio directory
    // even when nothing has been downloaded.
    File bookStorage = context.getDir("Books", Context.MODE_PRIVATE);
    File audioStorage = context.getDir("audio_" + this.getBookID(), Context.MODE_PRIVATE);
    File bookRoot = new File(bookStorage, "book_" + this.getBookID());
    // Demo is a Boolean; a null value, as from setPropertiesFromJSON, is not a demo.
    if(Boolean.TRUE.equals(demo)) {
      return true;
    }
    /* folders holding the page assets */
    File readalongDirectory = new File(bookRoot, "svg");
    File jsonDirectory = new File(bookRoot, "json");
    File jpgDirectory = new File(bookRoot, "jpg");
    try {
      for(int pageNumber = 0; pageNumber < pages.size(); pageNumber++) {
        // Only pages below the 20% mark are checked. With 10 pages, indexes 0 and 1 are checked,
        // and index 2 gives 2/10 = 0.2 and returns true. With 5 pages only index 0 is checked.
        if((double)pageNumber / (double)pages.size() >= 0.2) {
          return true;
        }
        // Page order is the order toArray gives from the lazy collection, which is read again from
        // the database on each pass.
        Page page = (Page) pages.toArray()[pageNumber];
        String audioFileName = page.getAudioFilename();
        String visualFileName = page.getVisualFilename();
        String timecodesFileName = page.getTimecodeFilename();
        String[] imageFileNames = page.getImageFilenames();
        // A null name means the page has no file of that kind. Audio only has to exist, while the
        // other files must also be non-empty.
        if(audioFileName != null) {
          File audioFile = new File(audioStorage, audioFileName);
          if(!audioFile.exists()) {
            return false;
          }
        }
        if(visualFileName != null) {
          File visualFile = new File(readalongDirectory, visualFileName);
          if(!visualFile.exists() || visualFile.length() == 0) {
            return false;
          }
        }
        if(timecodesFileName != null) {
          File timecodesFile = new File(jsonDirectory, timecodesFileName);
          if(!timecodesFile.exists() || timecodesFile.length() == 0) {
            return false;
          }
        }
        // A null image array throws here and, through the catch, yields false.
        for(int imageID = 0; imageID < imageFileNames.length; imageID++) {
          String filename = imageFileNames[imageID];
          File imageFile = new File(jpgDirectory, filename);
          if(!imageFile.exists() || imageFile.length() == 0) {
            return false;
          }
        }
      }
    }
    catch(Exception ex) {
      // Any exception, including null pages or a failing query, makes the book count as not ready.
      Log.d("bookready", "readyToRead: " + ex.getLocalizedMessage());
      return false;
    }
    // Reached when the pages are empty, or when every page lies before the 20% mark (a book
    // of one page) and all of its files are in.
    return pages.size() > 0;
  }

  /**
   * Checks every page, not just the first 20%, and demo books get no exemption. Returns true at
   * the first missing file or the first empty svg, json or jpg file. An exception is logged and
   * gives false, so a check that cannot run reports no corruption. An empty page set also gives
   * false.
   */
  public Boolean hasCorruptedFile(Context context) {
    File bookStorage = context.getDir("Books", Context.MODE_PRIVATE);
    File audioStorage = context.getDir("audio_" + this.getBookID(), Context.MODE_PRIVATE);
    File bookRoot = new File(bookStorage, "book_" + this.getBookID());
    File readalongDirectory = new File(bookRoot, "svg");
    File jsonDirectory = new File(bookRoot, "json");
    File jpgDirectory = new File(bookRoot, "jpg");
    try {
      for(int pageNumber = 0; pageNumber < pages.size(); pageNumber++) {

        Page page = (Page) pages.toArray()[pageNumber];
        String audioFileName = page.getAudioFilename();
        String visualFileName = page.getVisualFilename();
        String timecodesFileName = page.getTimecodeFilename();
        String[] imageFileNames = page.getImageFilenames();
        if(audioFileName != null) {
          File audioFile = new File(audioStorage, audioFileName);
          if(!audioFile.exists()) {
            return true;
          }
        }
        if(visualFileName != null) {
          File visualFile = new File(readalongDirectory, visualFileName);
          if(!visualFile.exists() || visualFile.length() == 0) {
            return true;
          }
        }
        if(timecodesFileName != null) {
          File timecodesFile = new File(jsonDirectory, timecodesFileName);
          if(!timecodesFile.exists() || timecodesFile.length() == 0) {
            return true;
          }
        }
        for(int imageID = 0; imageID < imageFileNames.length; imageID++) {
          String filename = imageFileNames[imageID];
          File imageFile = new File(jpgDirectory, filename);
          if(!imageFile.exists() || imageFile.length() == 0) {
            return true;
          }
        }
      }
    }
    catch(Exception ex) {
      Log.d("bookready", "readyToRead: " + ex.getLocalizedMessage());
    }
    return false;
  }

  public Integer getPageCount() {
    return pageCount;
  }

  public void setPageCount(Integer pageCount) {
    this.pageCount = pageCount;
  }

  public String getPublisher() {
    return publisher;
  }

  public void setPublisher(String publisher) {
    this.publisher = publisher;
  }

  public String getPublisherImageURL() {
    return publisherImageURL;
  }

  public void setPublisherImageURL(String publisherImageURL) {
    this.publisherImageURL = publisherImageURL;
  }

  public byte[] getPublisherImage() {
    return publisherImage;
  }

  public void setPublisherImage(byte[] publisherImage) {
    this.publisherImage = publisherImage;
  }

  public String getRecommendedGradeLevel() {
    return recommendedGradeLevel;
  }

  public void setRecommendedGradeLevel(String recommendedGradeLevel) {
    this.recommendedGradeLevel = recommendedGradeLevel;
  }

  public String getRunningTime() {
    return runningTime;
  }

  public void setRunningTime(String runningTime) {
    this.runningTime = runningTime;
  }

  public String getSeries() {
    return series;
  }

  public void setSeries(String series) {
    this.series = series;
  }

  public String getSynopsis() {
    return synopsis;
  }

  public void setSynopsis(String synopsis) {
    this.synopsis = synopsis;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * The returned ORMLite iterator holds a database connection until it is closed or run to its
   * end.
   */
  public CloseableIterator<Page> getPages() {
    return pages.iterator();
  }

  public ForeignCollection<Page> getPagesCollection() {
    return pages;
  }

  /**
   * The same closing rule applies to both statistics iterators.
   */
  public CloseableIterator<BookOpenedStatistic> getOpenedStatistics() {
    return openedStatistics.iterator();
  }
  public CloseableIterator<BookClosedStatistic> getClosedStatistics() {
    return closedStatistics.iterator();
  }

  /**
   * Deletes the book's directory under the private "Books" directory and its audio directory.
   *
   * @param context used to locate the app's private storage directories
   */
  public void deleteFiles(Context context) {
    File bookStorage = context.getDir("Books", Context.MODE_PRIVATE);
    // getDir creates the audio directory if it is missing, just before it is deleted.
    File audioStorage = context.getDir("audio_" + this.getBookID(), Context.MODE_PRIVATE);
    File bookRoot = new File(bookStorage, "book_" + this.getBookID());

    // If deleting bookRoot throws, the audio directory is never attempted. Errors are only logged,
    // so the caller gets no failure signal.
    try {
      FileUtils.deleteDirectory(bookRoot);
      FileUtils.deleteDirectory(audioStorage);
    }
    catch(Exception e) {
      Log.d("Files delete failed", "cannot delete book file: " + e.getLocalizedMessage());
    }
  }
}
