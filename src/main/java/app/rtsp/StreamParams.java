package app.rtsp;

import app.encoder.ProjectionMode;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 存储了一路流的所有的参数
 */
public class StreamParams implements Cloneable {
    public int algorithmId = 0;

    public int flags = 0;

    public int subtype = 0;

    /**
     * 编码信息
     */
    public int codecs;

    /**
     * The projection mode: the phone's screen or a media resource.
     */
    public ProjectionMode projectionMode;

    /**
     * 帧率
     */
    public int fps;

    /**
     * Minus one means the size has not been set yet, unlike the other numeric fields, which start
     * at zero.
     */
    public int height = -1;
    public int width = -1;

    /**
     * 编码码率
     */
    public int bitrate = 0;
    public int minBitrate = 0;
    public int maxBitrate = 0;

    /**
     * 显示设备密度(DPI)
     */
    public int dpi = 0;

    /**
     * 屏幕高度
     */
    public int scrHeight = 0;

    /**
     * 屏幕宽度
     */
    public int scrWidth = 0;

    public int maxSideLength = 0;
    public int orientation = 0;
    public int wifiFrequency = 0;

    public double version;

    public int deviceType;

    public int audioCodecs;

    /**
     * 关键帧周期
     */
    public int gop;

    public boolean uibcEnabled = false;

    public boolean uibcGeneric = false;

    public boolean uibcHidc = false;

    public boolean uibcVendor = false;

    /**
     * The UIBC capability lists and the feature set are mutable objects that a shallow clone shares
     * between copies.
     */
    public LinkedList<String> hidcCapList = new LinkedList<String>();

    public LinkedList<String> vendorCapList = new LinkedList<String>();

    public Set<Integer> featureSet = new HashSet<Integer>();

    public int state = 0;

    public String playerControllerCapability = null;

    public String mediaCapability = null;

    public LinkedList<String> genericCapList = new LinkedList<String>();

    /**
     * Any nonzero state counts as set, so a state value of zero can never mean a real state.
     */
    public boolean isStateSet() {
        return state != 0;
    }

    /**
     * This is a field-by-field copy: the lists, set and projection mode are shared with the
     * original, not duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Only the codec and size values are printed; negotiation, capability and flag fields are left out.
     */
    @Override
    public String toString() {
        return "codecs "
                + codecs
                + ",fps "
                + fps
                + ",gop "
                + gop
                + ",bitrate "
                + bitrate
                + ",min-bitrate "
                + minBitrate
                + ",max-bitrate "
                + maxBitrate
                + ",dpi "
                + dpi
                + ",scr-width "
                + scrWidth
                + ",scr-height "
                + scrHeight
                + ",width "
                + width
                + ",height "
                + height;
    }
}
