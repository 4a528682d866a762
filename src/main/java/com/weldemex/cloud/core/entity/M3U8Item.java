package com.weldemex.cloud.core.entity;

/**
 * One variant of a master playlist: its quality level and the URL of its media playlist.
 */
public class M3U8Item {
    /**
     * Never null for items from ResourceServiceImpl.parsePlaylist, which skips unknown levels.
     */
    public ResourceDefinition level;
    public String url;

    public M3U8Item(ResourceDefinition level, String url) {
        this.level = level;
        this.url = url;
    }

    public ResourceDefinition getLevel() {
        return level;
    }

    public String getUrl() {
        return url;
    }
}
