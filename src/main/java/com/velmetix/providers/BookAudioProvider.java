package com.velmetix.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class BookAudioProvider extends ContentProvider {
    public static final String PROVIDER_NAME = "com.velmetix.providers.BookAudioProvider";
    public static final String CONTENT_URI_BASE = "content://" + PROVIDER_NAME;
    
    private static final int BOOK_PAGE_URI = 1;
    private static final String AUDIO_MIME_TYPE = "audio/mp4";
    private static final UriMatcher matcher;
    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "#" matches one segment of digits and "*" any single segment, so only URIs with exactly
        // two path segments match.
        matcher.addURI(PROVIDER_NAME, "#/*", BOOK_PAGE_URI);
    }
    
    @Override
    public String getType(Uri uri) {
        return AUDIO_MIME_TYPE;
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not implemented
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Not implemented
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (matcher.match(uri)) {
            case BOOK_PAGE_URI:
                final List<String> components = uri.getPathSegments();
                // getDir creates the private directory for this number if it is missing.
                final File path = getContext().getDir("audio_" + components.get(0), Context.MODE_PRIVATE);
                final File file = new File(path, components.get(1));
                // The mode argument is ignored and the file always opens read-only; a missing file
                // or one outside the directory falls through to default and ends in
                // FileNotFoundException.
                if (isWithin(path, file) && file.exists()) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                break;
        }
        throw new FileNotFoundException(uri.getPath());
    }

    private static boolean isWithin(File base, File file) {
        try {
            // Canonical paths resolve ".." and links, so a name like "../x" lands outside and is
            // refused. The trailing separator keeps a directory ending in audio_1 from matching
            // files under one ending in audio_10. Any IOException counts as outside.
            final String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Not implemented
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Not implemented
        throw new UnsupportedOperationException();
    }
}
