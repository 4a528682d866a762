package com.weldemex.cloud.core.biz;

import android.content.Context;

import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;

import java.util.List;

import rx.Observable;

/**
 * The play API, master playlists, and the few values the player keeps between runs. Observables
 * do their network work on the io scheduler and deliver on the Android main thread; failures
 * arrive as ResourceError where the server or the HTTP status tells what went wrong.
 */
public interface ResourceService {

    /**
     * Replaces the default host of the play API, e.g. "https://test.example.com/".
     */
    void setHost(String host);

    /**
     * Null arguments are sent as empty values. An empty answer is an error with code -1.
     */
    Observable<PlayResource> getPlayResource(String resNo, String token, String userId, String userName);

    /**
     * The variants of the master playlist at url; with absolute, their URLs are resolved against
     * url, otherwise they stay as written.
     */
    Observable<List<M3U8Item>> getPlaylist(String url, boolean absolute);

    /**
     * The saved playback position of resNo in seconds, 0 when none was saved.
     */
    int getPosition(Context context, String resNo);

    /**
     * Stored per resNo; a later save replaces the earlier one.
     */
    void savePosition(Context context, String resNo, int seconds);

    /**
     * The saved API (encryption) version, 2 when none was saved.
     */
    int getApiVersion(Context context);

    /**
     * Stored once for all resources. getApiVersion falls back to 2 until a value is saved.
     */
    void saveApiVersion(Context context, int version);
}
