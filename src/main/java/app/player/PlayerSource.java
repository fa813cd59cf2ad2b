package app.player;

/**
 * The player source handed to TorriNiaHolder.PlayerSourceListener.
 */
public interface PlayerSource {
}
