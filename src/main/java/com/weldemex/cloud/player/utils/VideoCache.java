/*
 * Keeps process-wide, lazily created ExoPlayer cache objects in static fields. The SimpleCache
 * lives in a subfolder of the app cache directory, or of the files directory if that is null. It
 * shares its database provider with clear's delete. Every method is synchronized on the class, so
 * creation and clearing never interleave. getInstance can return null when the folder is locked,
 * and clear does nothing until an instance exists.
 */
package com.weldemex.cloud.player.utils;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCache {
    public static ExoDatabaseProvider sExoDatabaseProvider;

    public static File downloadDirectory;

    public static SimpleCache sDownloadCache;

    public static synchronized SimpleCache getInstance(Context context) {
        String downloadPath = getDownloadDirectory(context).getAbsolutePath();
        if (sDownloadCache == null) {
            String cachePath = downloadPath + File.separator + Const.EXO_PLAYER_CACHE;
            // If another SimpleCache already holds this folder, no instance is made and null is
            // returned. A later call retries.
            if (!SimpleCache.isCacheFolderLocked(new File(cachePath))) {
                // The eviction cap is 20L * 1024 * 1024 = 20,971,520 bytes. The L keeps the
                // product in long arithmetic.
                sDownloadCache = new SimpleCache(
                        new File(cachePath),
                        new LeastRecentlyUsedCacheEvictor(20L * 1024 * 1024),
                        getDatabaseProvider(context));
            }
        }
        return sDownloadCache;
    }

    public static synchronized void clear(Context context) {
        String downloadPath = getDownloadDirectory(context).getAbsolutePath();
        String cachePath = downloadPath + File.separator + Const.EXO_PLAYER_CACHE;
        // Deletion runs only once an instance exists; that instance is released first, so the
        // next getInstance builds a new one over the emptied folder.
        if (sDownloadCache != null) {
            sDownloadCache.release();
            sDownloadCache = null;
            SimpleCache.delete(new File(cachePath), getDatabaseProvider(context));
        }
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (sExoDatabaseProvider == null) {
            sExoDatabaseProvider = new ExoDatabaseProvider(context);
        }
        return sExoDatabaseProvider;
    }

    public static synchronized File getDownloadDirectory(Context context) {
        // The directory is resolved once and then reused, even if a different Context is passed
        // later.
        if (downloadDirectory == null) {
            downloadDirectory = context.getCacheDir();
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }
}
