package app.network;

/**
 * Empty interface; it declares no callbacks.
 */
public interface NetworkListener {

}
