/*
 * Shared player constants. EXO_PLAYER_CACHE names the cache subfolder that VideoCache creates
 * under its download directory.
 */
package com.weldemex.cloud.player.utils;

public class Const {
    public static final int PLAYER_UNSPECIFIED_POS       = -1;
    public static final String EXO_PLAYER_CACHE          = "resource-player-cache";

    public static final int WATERMARK_WIDTH = 200;
    public static final int WATERMARK_HEIGHT = 80;
}
