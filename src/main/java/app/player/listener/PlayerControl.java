/*
 * Declares no members; WebPlayerView is the class shown implementing it.
 */
package app.player.listener;

public interface PlayerControl {
}
