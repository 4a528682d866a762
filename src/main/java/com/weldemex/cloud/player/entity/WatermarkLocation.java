package com.weldemex.cloud.player.entity;

/**
 * Corner in which the watermark is drawn; PlayerParam leaves it null unless set.
 */
public enum WatermarkLocation {
    /**
     * Watermark position
     */
    TOP_LEFT,

    /**
     * Watermark position
     */
    TOP_RIGHT,

    /**
     * Watermark position
     */
    BOTTOM_LEFT,

    /**
     * Watermark position
     */
    BOTTOM_RIGHT
}
