package com.weldemex.cloud.core.entity;

/**
 * A downloaded resource: its number and the text of its offline playlist.
 */
public class M3U8Resource {
    public String no;
    /**
     * Already decoded as UTF-8 by M3U8FileServiceImpl.
     */
    public String offlineContent;

    public M3U8Resource(String no, String offlineContent) {
        this.no = no;
        this.offlineContent = offlineContent;
    }

    public String getNo() {
        return no;
    }

    public String getOfflineContent() {
        return offlineContent;
    }
}
