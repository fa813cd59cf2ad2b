package app.usb.aoa;

/**
 * Marker type handed to the USB connect manager as its connection listener; it declares no
 * methods.
 */
public interface CastSession {
}
