package media.bitrate.control;

/**
 * Per-frame values that RtpPacketizer writes into the 24-byte expand head of each video packet.
 */
public class FrameInfo {
    public int mediaType; /* media flag, bytes 8-9 */

    /**
     * Matches Surface.ROTATION_0 to ROTATION_270, that is 0, 90, 180 and 270 degrees.
     */
    public int rotation; /* Surface rotation 0-3 */

    public boolean hasNavigationBar; /* navigation bar shown */

    public int displayMode; /* display mode 1-4 */

    public int width; /* video width */

    public int height; /* video height */

    public int flags; /* MediaCodec BufferInfo flags */
}
