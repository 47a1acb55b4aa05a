/*
 * Runs the config utility in a separate JVM with this test's class path and src/main as its
 * working directory. It then checks that the file it wrote names the expected model classes and a
 * column. The file, and the raw folder if this test created it, are removed even when an assertion
 * fails.
 */
package com.velmetix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * DatabaseConfigUtil, run as README says (from src/main, where it finds res/raw and the
 * sources), writes ORMLite's table configuration of the model classes.
 */
public class DatabaseConfigUtilTest {

    @Test
    public void writesTheConfigurationOfTheModelTables() throws Exception {
        File raw = new File("src/main/res/raw");
        // Records whether the folder was created here, so cleanup removes only what this test
        // added.
        boolean made = raw.mkdirs();
        File config = new File(raw, "ormlite_config.txt");
        try {
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "com.velmetix.util.DatabaseConfigUtil")
                    .directory(new File("src/main")).inheritIO().start();
            assertTrue(process.waitFor() == 0);
            String text = new String(Files.readAllBytes(config.toPath()));
            // The trailing newline stops the match from also accepting a longer class name that
            // starts with Book, such as BookOpenedStatistic.
            assertTrue(text.contains("dataClass=com.velmetix.model.Book\n"));
            assertTrue(text.contains("columnName=category_id"));
            assertTrue(text.contains("dataClass=com.velmetix.model.BookOpenedStatistic"));
        } finally {
            config.delete();
            if (made) {
                raw.delete();
            }
        }
    }
}
