package com.weldemex.cloud.core.utils;

import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * The root folder of downloaded resources of the given type, on external storage, e.g. type 1
     * gives ".../weldemex/download/1". Each resource has its own folder below it, named by its
     * resource number.
     */
    public static String getDownloadDirectory(int type) {
        // Only builds the path; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), "weldemex/download/" + type).getAbsolutePath();
    }
}
