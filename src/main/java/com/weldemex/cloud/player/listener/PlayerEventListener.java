/*
 * Callback interface for player events. Every method has an empty default body, so implementers
 * override only the events they need. JsPageChangeAction calls onPageChanged.
 */
package com.weldemex.cloud.player.listener;

import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;

import java.util.List;
import java.util.Map;

public interface PlayerEventListener {

    default void onError(ResourceError error) {
    }

    default void onPrepared(String data) {
    }

    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onVideoPrepared(List<ResourceDefinition> definitionList, Map<String, String> videoSource) {
    }

    default void onPageChanged(int pageNum, int total) {
    }

    default void onSwitchPlaylistPrepared(String data) {
    }
}
