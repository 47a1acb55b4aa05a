/*
 * Standalone main that has ORMLite scan for annotated table classes and write their configuration
 * to ormlite_config.txt.
 */
package com.velmetix.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    public static void main(String[] args) throws Exception {
        String fileName = "ormlite_config.txt";
        writeConfigFile(fileName);
    }
}
