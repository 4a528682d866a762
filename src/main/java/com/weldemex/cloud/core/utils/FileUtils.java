package com.weldemex.cloud.core.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * True if dir is a directory already or could be created with its parents; false for null.
     */
    public static boolean createOrExistsDir(File dir) {
        if (dir == null) {
            return false;
        }
        // mkdirs is false when the folder already exists, so isDirectory is checked first.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * True if file exists as a file or could be created, parent folders included. A directory of
     * that name gives false.
     */
    public static boolean createOrExistsFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            // Only a regular file counts as success.
            return file.isFile();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !createOrExistsDir(parent)) {
            return false;
        }
        try {
            // createNewFile is false if the file appeared in the meantime; isFile still counts
            // that as success.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            return false;
        }
    }
}
