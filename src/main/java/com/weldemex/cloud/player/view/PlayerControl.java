package com.weldemex.cloud.player.view;

import com.weldemex.cloud.core.entity.ResourceDefinition;

/**
 * The controls an app calls on ResourcePlayer; positions and durations are in seconds.
 */
public interface PlayerControl {

    void play();

    void pause();

    void seekTo(int second);

    void setSpeed(float speed);

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    void switchPlaylist();

    void switchDefinition(ResourceDefinition definition);

    boolean isPlaying();

    void prevPage();

    void nextPage();

    void setCurrentPage(int page);

    void release();
}
