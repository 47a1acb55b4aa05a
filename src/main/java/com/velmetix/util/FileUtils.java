package com.velmetix.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * replaces template text with some other string
     *
     * @param key             'template' string to replace
     * @param replacement     string to insert
     * @param inputStringBuilder StringBuilder to find and replace in
     */
    public static void replaceTemplateItem(String key, String replacement, StringBuilder inputStringBuilder) {
        // Only the last occurrence of key is replaced. If key is absent, startIndex is -1 and
        // replace throws StringIndexOutOfBoundsException.
        int startIndex = inputStringBuilder.lastIndexOf(key);
        int endIndex = startIndex + key.length();
        inputStringBuilder.replace(startIndex, endIndex, replacement);
    }

    /**
     * creates a string from the supplied input stream
     *
     * @param inputStream inputstream
     * @return String created with the data from <code>inputStream</code>
     */
    public static String createStringFromInputStream(InputStream inputStream) {
        byte[] data = createByteArrayFromInputStream(inputStream);
        // Decodes with the platform default charset. A null from a failed read is passed through.
        return data == null ? null : new String(data);
    }

    
    /**
     * Returns null when the file cannot be opened or read.
     */
    public static String createStringFromFile(File file) {
        String contents = null;
        try {
            contents = createStringFromInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Log.d("test", "createStringFromFile: ");
        }

        return contents;
    }

    /**
     * creates a byte[] from the supplied input stream
     *
     * @param inputStream inputstream
     * @return byte[] holding the data from <code>inputStream</code>
     */
    public static byte[] createByteArrayFromInputStream(InputStream inputStream) {
        byte[] data = null;
        // try-with-resources also closes the caller's stream, so that stream cannot be reused
        // after this call.
        try (BufferedInputStream bis = new BufferedInputStream(inputStream)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads one byte at a time. The BufferedInputStream keeps this from reaching the
            // underlying stream for every byte.
            for (int result = bis.read(); result != -1; result = bis.read()) {
                buf.write((byte) result);
            }
            data = buf.toByteArray();
        } catch (IOException e1) {

        }
        // null after an IOException, even if some bytes had already been read.
        return data;
    }


    /**
     * deletes the directory at path if it is one, if not then it deletes the file. Recursively calls itself to do this.
     *
     * @param path path to delete
     */
    public static void deleteDirectory(File path) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            for (File fileOfDir : files) {
                deleteDirectory(fileOfDir);
            }
        }
        path.delete();
    }
}
