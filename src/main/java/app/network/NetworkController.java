package app.network;

/**
 * Empty interface; it declares no operations.
 */
public interface NetworkController {

}
