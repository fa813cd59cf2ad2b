package app.rtsp;

/**
 * This interface declares no methods.
 */
public interface RtspObserver {
}
