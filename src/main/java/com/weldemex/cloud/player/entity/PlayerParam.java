/*
 * Carries the settings for one player session: resource number, token, definition, watermark image
 * or URL with size and corner, fingerprint, event listener, start position, user details, debug
 * host and local URI. Instances come only from the nested Builder, because the constructor is
 * private. build() copies each builder field into a new PlayerParam. Builder setters return the
 * builder, so calls can be chained before build(). Unset fields stay null, 0 or false, except
 * initPos, which starts at Const.PLAYER_UNSPECIFIED_POS. The fields stay public and non-final, so
 * callers can still change them after building.
 */
package com.weldemex.cloud.player.entity;

import android.graphics.drawable.Drawable;

import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.player.utils.Const;

/**
 * Getters and direct field access read the same values, so a field changed after build() is seen
 * by both.
 */
public class PlayerParam {
    public String resNo;
    public String token;
    public ResourceDefinition definition;
    public Drawable watermarkDrawable;
    public String watermarkUrl;
    /**
     * Width and height are 0 unless the builder set them.
     */
    public int watermarkWidth;
    public int watermarkHeight;
    public WatermarkLocation location;
    public String fingerprintName;
    public int fingerprintShowUpTime;
    public PlayerEventListener playerEventListener;
    public boolean rememberLastPos;
    public int initPos;
    public String debugHost;
    public String userId;
    public String userName;
    public String localUri;

    /**
     * Copies the builder's values one by one; object fields such as the Drawable and the listener
     * are shared references, not copies.
     */
    private PlayerParam(Builder builder) {
        this.resNo = builder.resNo;
        this.token = builder.token;
        this.definition = builder.definition;
        this.watermarkDrawable = builder.watermarkDrawable;
        this.watermarkWidth = builder.watermarkWidth;
        this.watermarkHeight = builder.watermarkHeight;
        this.watermarkUrl = builder.watermarkUrl;
        this.location = builder.location;
        this.fingerprintName = builder.fingerprintName;
        this.fingerprintShowUpTime = builder.fingerprintShowUpTime;
        this.playerEventListener = builder.playerEventListener;
        this.rememberLastPos = builder.rememberLastPos;
        this.initPos = builder.initPos;
        this.userId = builder.userId;
        this.userName = builder.userName;
        this.debugHost = builder.debugHost;
        this.localUri = builder.localUri;
    }

    public String getResNo() {
        return resNo;
    }

    public String getToken() {
        return token;
    }

    public ResourceDefinition getDefinition() {
        return definition;
    }

    public Drawable getWatermarkDrawable() {
        return watermarkDrawable;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public int getWatermarkWidth() {
        return watermarkWidth;
    }

    public int getWatermarkHeight() {
        return watermarkHeight;
    }

    public WatermarkLocation getLocation() {
        return location;
    }

    public String getFingerprintName() {
        return fingerprintName;
    }

    public int getFingerprintShowUpTime() {
        return fingerprintShowUpTime;
    }

    public boolean isRememberLastPos() {
        return rememberLastPos;
    }

    public int getInitPos() {
        return initPos;
    }

    public String getDebugHost() {
        return debugHost;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public PlayerEventListener getPlayerEventListener() {
        return playerEventListener;
    }

    public String getLocalUri() {
        return localUri;
    }

    /**
     * Each build() takes a snapshot of the current builder values, so one builder can produce
     * several PlayerParam objects that differ only in what was changed between calls.
     */
    public static class Builder {
        public String resNo;
        public String token;
        public ResourceDefinition definition;
        public Drawable watermarkDrawable;
        public String watermarkUrl;
        public int watermarkWidth;
        public int watermarkHeight;
        public WatermarkLocation location;
        public String fingerprintName;
        public int fingerprintShowUpTime;
        public PlayerEventListener playerEventListener;
        public boolean rememberLastPos;
        /**
         * This default marks "no start position given"; it lasts until setInitPos is called.
         */
        public int initPos = Const.PLAYER_UNSPECIFIED_POS;
        public String debugHost;
        public String userId;
        public String userName;
        public String localUri;

        /**
         * Performs no validation, so a missing resNo or token is carried into the result as null.
         */
        public PlayerParam build() {
            return new PlayerParam(this);
        }

        public Builder setResNo(String resNo) {
            this.resNo = resNo;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDefinition(ResourceDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder setWatermarkDrawable(Drawable watermarkDrawable) {
            this.watermarkDrawable = watermarkDrawable;
            return this;
        }

        public Builder setWatermarkUrl(String watermarkUrl) {
            this.watermarkUrl = watermarkUrl;
            return this;
        }

        public Builder setWatermarkWidth(int watermarkWidth) {
            this.watermarkWidth = watermarkWidth;
            return this;
        }

        public Builder setWatermarkHeight(int watermarkHeight) {
            this.watermarkHeight = watermarkHeight;
            return this;
        }

        public Builder setLocation(WatermarkLocation location) {
            this.location = location;
            return this;
        }

        /**
         * Name and show-up time are always set together; calling it again overwrites both.
         */
        public Builder setFingerprint(String name, int showUpTime) {
            this.fingerprintName = name;
            this.fingerprintShowUpTime = showUpTime;
            return this;
        }

        /**
         * Stores a single listener; a second call replaces the earlier one instead of adding to
         * it.
         */
        public Builder addPlayerEventListener(PlayerEventListener playerEventListener) {
            this.playerEventListener = playerEventListener;
            return this;
        }

        public Builder setRememberLastPos(boolean rememberLastPos) {
            this.rememberLastPos = rememberLastPos;
            return this;
        }

        /**
         * Any int is accepted and replaces the unspecified default.
         */
        public Builder setInitPos(int initPos) {
            this.initPos = initPos;
            return this;
        }

        public Builder setDebugHost(String debugHost) {
            this.debugHost = debugHost;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setLocalUri(String localUri) {
            this.localUri = localUri;
            return this;
        }
    }

}
