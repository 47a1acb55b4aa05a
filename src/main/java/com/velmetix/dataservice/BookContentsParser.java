package com.velmetix.dataservice;

import android.util.Log;
import android.util.Xml;

import com.velmetix.model.Book;
import com.velmetix.model.Page;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookContentsParser {
    private byte[] xmlData;
    private List<Page> frontMatter;
    private List<Page> backMatter;
    /**
     * Set at each spread start tag and never cleared at its end tag, so files and labels that
     * follow attach to the last spread opened.
     */
    private Page currentPage;

    private Book book;

    boolean foundBody;
    boolean foundTimecode;
    boolean foundAudio;
    boolean foundVisual;
    boolean foundLabel;
    boolean foundVisualDependencies;

    /**
     * A null namespace matches the plain attribute and tag lookups used while namespace processing
     * is turned off.
     */
    private static final String ns = null;

    /**
     * Derived from a text search of the whole document, not from the parsed structure, and already
     * known once the constructor returns.
     */
    public boolean lbAvailable;

    String content;
    /**
     * Number given to the next spread inside <body>; it starts at 1.
     */
    int currentPageNumber;

    public BookContentsParser(Book book, byte[] xmlData) {
        this.lbAvailable = false;
        this.book = book;
        this.xmlData = xmlData;

        this.frontMatter = new ArrayList();
        this.backMatter = new ArrayList();

        try{
            // If decoding throws, the message is logged and lbAvailable stays false; parsing still
            // works from the raw bytes.
            content = new String( xmlData, "UTF-8" );

            if(content.contains("_lb.mp4") || content.contains("_lb.jpg")){
                this.lbAvailable = true;
            }
        }catch(Exception ex){
            Log.d("BookContentsParser", ex.getMessage());

        }

        this.currentPageNumber = 1;
    }

    public boolean parseContents() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(this.xmlData), null);
            // Moves to the first start tag; readContents then requires it to be <book>.
            parser.nextTag();

            readContents(parser);
        } catch (XmlPullParserException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }


    private void readContents(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException when the root tag isn't <book>, which makes parseContents
        // return false.
        parser.require(XmlPullParser.START_TAG, ns, "book");

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            // getName is null for text events; it is compared only in the start-tag and end-tag
            // branches.
            String name = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {

                if(name.equals("body")){
                    this.foundBody=true;
                } else if(name.equals("spread")){
                    Page page = new Page();

                    this.currentPage = page;

                    // Spreads before and inside <body> go to frontMatter, spreads after it to
                    // backMatter, and frontMatter is attached to the book first, so the spreads
                    // keep the document's order. currentPageNumber is still 1 before the first
                    // body spread.
                    if(this.foundBody) {
                        // For example, the first body spread gets page number 1 and the counter
                        // moves to 2. The ordinal attribute must be present and numeric on body
                        // spreads.
                        page.setPageNumber(currentPageNumber++);

                        page.setOrdinal(Integer.parseInt(parser.getAttributeValue(ns, "ordinal")));

                        this.frontMatter.add(page);
                    } else if (this.currentPageNumber == 1) {
                        this.frontMatter.add(page);
                    } else {
                        this.backMatter.add(page);
                    }
                } else if(name.equals("timecode")){
                    this.foundTimecode=true;
                }else if(name.equals("audio")){
                    this.foundAudio=true;
                }else if(name.equals("visual")){
                    this.foundVisual=true;
                }else if(name.equals("toclabel")){
                    this.foundLabel=true;
                }else if(foundVisual && name.equals("dependencies")){
                    this.foundVisualDependencies=true;   //Visual Item Dependencies
                }else if(foundTimecode && name.equals("file")
                        && parser.getAttributeValue(ns, "type").equals("json")){  //Timecode Path
                    this.currentPage.setTimecodeFilename(parser.getAttributeValue(ns, "name"));
                } else if(foundAudio && name.equals("file")
                        && parser.getAttributeValue(ns, "type").equals("mp4")){  //Audio Path
                    this.currentPage.setAudioFilename(parser.getAttributeValue(ns, "name"));
                } else if(foundVisual && name.equals("file")
                        && parser.getAttributeValue(ns, "type").equals("svg")){  //Visual Path
                    String filename = parser.getAttributeValue(ns, "name");
                    this.currentPage.setVisualFilename(filename);
                } else if(foundVisualDependencies && name.equals("file")){  //Visual Dependencies (Images)
                    if(this.currentPage.getImageFilenames() == null){
                        this.currentPage.setImageFilenames(new String[] {
                                parser.getAttributeValue(ns, "name")
                        });
                    }else{
                        List<String> imageList = new ArrayList(Arrays.asList(this.currentPage.getImageFilenames()));
                        imageList.add(parser.getAttributeValue(ns, "name"));
                        this.currentPage.setImageFilenames(imageList.toArray(new String[0]));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if(name.equals("body")) {
                    this.foundBody = false;
                } else if(name.equals("timecode")) {
                    this.foundTimecode=false;
                } else if(name.equals("audio")) {
                    this.foundAudio=false;
                } else if(name.equals("visual")) {
                    this.foundVisual = false;
                } else if(name.equals("toclabel")) {
                    this.foundLabel = false;
                } else if (this.foundVisual && name.equals("dependencies")){
                    this.foundVisualDependencies=false;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                // Every text event while inside <toclabel> is appended as a separate label, so
                // text broken up by nested tags gives several entries.
                if (foundLabel){
                    if(this.currentPage.getLabels() == null){
                        this.currentPage.setLabels(new String[] {
                                parser.getText()
                        });
                    }else{
                        List<String> labelList = new ArrayList(Arrays.asList(this.currentPage.getLabels()));
                        labelList.add(parser.getText());
                        this.currentPage.setLabels(labelList.toArray(new String[0]));
                    }
                }
            }
        }

        // Front matter is attached before back matter to keep document order; pages are appended
        // to the collection, not put in place of existing ones.
        for (Page page : this.frontMatter) {
            page.setBook(this.book);
            this.book.getPagesCollection().add(page);
        }

        for (Page page : this.backMatter) {
            page.setBook(this.book);
            this.book.getPagesCollection().add(page);
        }
    }
}
