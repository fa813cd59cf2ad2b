/*
 * Declares no methods, so WifiConnector casts its callback field to WifiCastManager before each
 * use.
 */
package app.net.wifi;

public interface WifiCallback {
}
