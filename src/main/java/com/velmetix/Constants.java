/*
 * Holds app-wide constant values read directly by other classes: a preference key, an animation
 * duration, a region flag, and the fixed catalog metadata for one bundled demo book.
 */
package com.velmetix;

public class Constants {

    public static final String SORT_ORDER_PREFERENCE_TAG = "SortOrder";
    public static final long SLIDE_ANIMATION_DURATION = 200;
    /**
     * Unlike the other fields this is a non-final boxed Boolean, so any code can reassign it at
     * runtime and later readers see the new value; it starts as true.
     */
    public static Boolean IS_CHINA_FLAG = true;

    //Demo Book Constants
    public static final int DEMO_BOOK_ID = 1862;
    public static final String DEMO_BOOK_TITLE = "Dodger Dreams: The Courage of Jackie Robinson";
    /**
     * The archive code and the server directory name hold the same string, so changing one alone
     * makes them differ.
     */
    public static final String DEMO_BOOK_ARCHIVE_CODE = "gf_jarob_f09";
    public static final String DEMO_BOOK_SERVER_DIRECTORY_NAME = "gf_jarob_f09";
    public static final String DEMO_BOOK_RUNNING_TIME = "00:28:00";
    public static final int DEMO_BOOK_COPYRIGHT = 2010;
    public static final int DEMO_BOOK_PAGE_COUNT = 56;
    public static final String DEMO_BOOK_PUBLISHER = "Stone Arch Books";
    public static final String DEMO_BOOK_AUTHOR = "Terrell, Brandon";
    public static final String DEMO_BOOK_ILLUSTRATOR = "St. Aubin, Claude";
    public static final String DEMO_BOOK_LEXILE = "GN 600L";
    public static final String DEMO_BOOK_READING_LEVEL = "N";
    public static final double DEMO_BOOK_ATOS = 3.8;
    public static final String DEMO_BOOK_GRADE_LEVEL = "03 - 06";
    public static final String DEMO_BOOK_SERIES = "Historical Fiction";
    public static final String DEMO_BOOK_SYNOPSIS = "Max Owens is Brooklyn's biggest baseball fan. On his birthday, September 28, 1955, Max's grandpa gives him the greatest gift of all: World Series tickets. During the game, Max watches his favorite Dodger player, Jackie Robinson, play against the New York Yankees. Although the Dodgers lose, Max gets to meet Jackie and learn the lesson of a lifetime.";
    /**
     * The book_1862 segment of this relative path matches DEMO_BOOK_ID, so both must change
     * together.
     */
    public static final String DEMO_BOOK_LOCAL_DIRECTORY_CONTENT_XML = "book_1862/contents.xml";

}
