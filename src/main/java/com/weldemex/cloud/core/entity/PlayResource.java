/*
 * Holds the play API's JSON as plain fields that Gson fills by name, with no checks: absent fields
 * stay null, 0 or false. An unknown type name leaves type null under Gson's enum handling. Args
 * carries the playing arguments and Subtitle the name and URL pairs.
 */
package com.weldemex.cloud.core.entity;

import java.util.List;

/**
 * The play API's answer for one resource, read with Gson.
 */
public class PlayResource {

    public enum Type {
        VIDEO,
        AUDIO,
        PPT,
        DOCUMENT
    }

    public String no;
    public Type type;
    public int version;
    /**
     * Null when the JSON has no args object, so callers of getArgs must allow for it.
     */
    public Args args;

    /**
     * Gson needs this no-argument constructor to build instances.
     */
    public PlayResource() {
    }

    public Type getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public Args getArgs() {
        return args;
    }

    public static class Args {
        public String playlist;
        /**
         * Null, not empty, when the JSON has no subtitles.
         */
        public List<Subtitle> subtitles;
        /**
         * Length of the head part, in seconds.
         */
        public long headLength;
        public long length;
        public String webViewUrl;
        public String followToken;
        public boolean preview;
        public String playlistType;

        public String getPlaylist() {
            return playlist;
        }

        public List<Subtitle> getSubtitles() {
            return subtitles;
        }

        public long getHeadLength() {
            return headLength;
        }

        public long getLength() {
            return length;
        }

        public String getWebViewUrl() {
            return webViewUrl;
        }

        public String getFollowToken() {
            return followToken;
        }

        public boolean isPreview() {
            return preview;
        }

        public String getPlaylistType() {
            return playlistType;
        }
    }

    public static class Subtitle {
        public String name;
        public String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
