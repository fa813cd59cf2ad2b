/*
 * Empty marker type; UsbConnectManager casts any set callback to its projection fragment.
 */
package app.usb.aoa;

public interface CastUiCallback {
}
