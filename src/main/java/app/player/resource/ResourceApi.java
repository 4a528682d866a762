/*
 * Declares no members; ResourceLoader is the class shown implementing it.
 */
package app.player.resource;

public interface ResourceApi {
}
