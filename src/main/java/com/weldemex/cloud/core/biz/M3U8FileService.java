package com.weldemex.cloud.core.biz;

import com.weldemex.cloud.core.entity.M3U8Resource;

/**
 * Downloaded (offline) resources. Each one lives in its own folder,
 * {@code Utils.getDownloadDirectory(1) + "/" + resNo}, holding:
 * <ul>
 * <li>index.m3u8, the offline playlist, whose URLs point at the local proxy http://localhost:8800/;</li>
 * <li>the key files and the media segment files, side by side with index.m3u8;</li>
 * <li>subtitles/, the subtitle files.</li>
 * </ul>
 */
public interface M3U8FileService {

    /**
     * The downloaded resource resNo with its offline playlist text, or null when resNo is null or
     * empty, or its folder or index.m3u8 is missing.
     */
    M3U8Resource getM3U8Resource(String resNo);
}
