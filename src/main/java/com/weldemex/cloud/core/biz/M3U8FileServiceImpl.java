package com.weldemex.cloud.core.biz;

import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class M3U8FileServiceImpl implements M3U8FileService {

    /**
     * The offline playlist's file name inside each resource folder.
     */
    public static final String PLAYLIST_FILE = "index.m3u8";

    public M3U8FileServiceImpl() {
    }

    @Override
    public M3U8Resource getM3U8Resource(String resNo) {
        if (resNo == null || resNo.isEmpty()) {
            return null;
        }
        // resNo is appended as written, so it has to be a single folder name.
        File folder = new File(Utils.getDownloadDirectory(1) + "/" + resNo);
        if (!folder.isDirectory()) {
            return null;
        }
        // Null when index.m3u8 is missing or unreadable, which makes this method return null.
        String content = FileIOUtils.readFile2String(new File(folder, PLAYLIST_FILE));
        if (content == null) {
            return null;
        }
        // readFile2String gives one char per byte; the playlist is UTF-8 text and is served again
        // as UTF-8, so its bytes are decoded as such here.
        return new M3U8Resource(resNo, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
}
