package media.bitrate.control;

/**
 * Frame Buffer.
 */
public class FrameBuffer {

    public int sequence; /* frame sequence number */

    public boolean endOfStream; /* EOS flag */

    public boolean keyFrame; /* key frame flag */

    public boolean discardable; /* discardable*/

    public byte[] data; /* frame data*/

    public final int length; /* length of valid data */

    /**
     * FrameBuffer constructor.
     */
    public FrameBuffer(byte[] data, int sequence, boolean keyFrame, boolean endOfStream,
                       boolean discardable) {
        // length is read before the clone, so a null data array throws a NullPointerException here
        // and no frame is built.
        this.length = data.length;
        // The buffer keeps its own copy, so later writes to the caller's array do not reach the
        // frame.
        this.data = data.clone();
        this.sequence = sequence;
        this.keyFrame = keyFrame;
        this.endOfStream = endOfStream;
        this.discardable = discardable;
    }

    /**
     * getData
     * @return data
     */
    public byte[] getData() {
        // Hands back a copy, or an empty array when data was set to null, so callers never receive
        // null.
        return data == null ? new byte[0] : data.clone();
    }
}
