/*
 * Declares no members; ExoPlayerView is the class shown implementing it.
 */
package app.player.listener;

public interface PlayerSurface {
}
