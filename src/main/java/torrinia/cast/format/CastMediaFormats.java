/*
 * Turns a StreamParams record into encoder settings that are kept in public fields. The
 * constructor copies the size, frame rate, codec, bitrate and DPI values, and it converts the
 * frame-based GOP into seconds. It then parses the media capability JSON, and the h265_supported
 * flag read there decides the MIME type, so parsing must happen before that choice. When the sink
 * reports no positive DPI, a virtual display DPI is worked out from the device type and the
 * context. The three getters log a value and return it.
 */
package torrinia.cast.format;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.rtsp.StreamParams;
import app.log2.Logger;
import app.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the encoder settings from StreamParams plus the media capability JSON in params; width and
 * height start at 1920x720 and mimeType at AVC.
 */
public class CastMediaFormats {
    public static final Logger logger = Logger.getInstance();
    public Context context;
    public int maxBitrate = 0;
    public int minBitrate = 0;
    public float gopSeconds = 1.0F;
    public int width = 1920;
    public int height = 720;
    public int virtualDisplayDpi = 0;
    public String mimeType = "video/avc";
    public boolean h265Supported = false;
    public boolean sliceNumSplice = false;
    public boolean sliceNumAdvance = false;
    public boolean padFpsOptimization = false;
    public final int deviceType;
    public final int subtype;
    public final int videoCodecType;
    public final int videoFps;
    public int bitrateLimit;
    public final int maxSliceCount;
    public int sinkDpi;
    public int wifiFrequency;

    public CastMediaFormats(StreamParams params) {
        Log.e("TorriNia-M-CastMediaFormats",
                logger.format(LogUtil.newBuilder("CastMediaFormats in, ").append(params.toString()).toString()));
        this.deviceType = params.deviceType;
        this.subtype = params.subtype;
        Log.e("TorriNia-M-CastMediaFormats",
                LogUtil.concatAndFormat("CastMediaFormats in, device: ", this.deviceType, ", subtype ", this.subtype, logger));
        int videoWidth = params.width;
        int videoHeight = params.height;
        // Both sizes must be positive to replace the defaults; for example, 0x1080 keeps 1920x720.
        if (videoWidth > 0 && videoHeight > 0) {
            this.width = videoWidth;
            this.height = videoHeight;
        }

        this.videoCodecType = params.codecs;
        this.videoFps = params.fps;
        // videoGop is given in frames; -1 is passed through unchanged
        int videoGop = params.gop;
        if (videoGop == -1) {
            this.gopSeconds = -1.0F;
        } else if (this.videoFps > 0) {
            this.gopSeconds = (float) videoGop / this.videoFps;
        } else {
            logger.info("TorriNia-M-CastMediaFormats", LogUtil.concatFour("ignored else, videoGop = ", videoGop, ", videoFps = ", this.videoFps));
        }

        // A bitrate of 0 leaves bitrateLimit at the int default of 0, and a negative bitrate is
        // clamped to 0.
        if (params.bitrate != 0) {
            this.bitrateLimit = Math.max(params.bitrate, 0);
        }

        int minBitrate = params.minBitrate;
        int maxBitrate = params.maxBitrate;
        // The bounds are taken only as a pair: if either one is not positive, both stay 0.
        if (minBitrate > 0 && maxBitrate > 0) {
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
        }
        // Negative inputs are clamped to 0 for both fields.
        this.maxSliceCount = Math.max(params.orientation, 0);
        this.sinkDpi = Math.max(params.dpi, 0);
        this.wifiFrequency = params.wifiFrequency;
        // Must run before the codec choice below, because it sets h265Supported.
        this.solveNegotiationParams(params.mediaCapability);
        // A true h265_supported flag wins over videoCodecType. Otherwise 1 maps to AVC and 2 to
        // HEVC, and any other value keeps the AVC default and logs an error.
        if (!this.h265Supported) {
            if (this.videoCodecType == 1) {
                this.mimeType = "video/avc";
            } else if (this.videoCodecType == 2) {
                this.mimeType = "video/hevc";
            } else {
                Log.e("TorriNia-M-CastMediaFormats",
                        logger.format(LogUtil.newBuilder("ERROR : VideoCodecType is ").append(this.videoCodecType).toString()));
            }
        } else {
            this.mimeType = "video/hevc";
        }

        // A positive sink DPI leaves virtualDisplayDpi at 0. Nothing in the constructor assigns
        // context, so at this call device types 5 and 6 get 240.
        if (this.sinkDpi <= 0) {
            this.virtualDisplayDpi = this.computeVirtualDisplayDpi();
        }

    }

    public int getVideoFps() {
        LogUtil.appendAndLogInfo(LogUtil.newBuilder("getVideoFps, VideoFps is "), this.videoFps, logger, "TorriNia-M-CastMediaFormats");
        return this.videoFps;
    }

    public int getVideoHeight() {
        LogUtil.appendAndLogInfo(LogUtil.newBuilder("getVideoHeight, VideoHeight is "), this.height, logger, "TorriNia-M-CastMediaFormats");
        return this.height;
    }

    public int getVideoWidth() {
        LogUtil.appendAndLogInfo(LogUtil.newBuilder("getVideoWidth, VideoWidth is "), this.width, logger, "TorriNia-M-CastMediaFormats");
        return this.width;
    }

    /**
     * Returns 320 for any deviceType other than 5 or 6. For those two types it reads densityDpi of
     * the default display through the context's WindowManager, and keeps 320 if no WindowManager
     * comes back. With a null context it returns 240.
     */
    public final int computeVirtualDisplayDpi() {
        int dpi = 320;
        if (this.deviceType == 5 || this.deviceType == 6) {
            WindowManager windowManager;
            if (this.context != null) {
                windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    dpi = metrics.densityDpi;
                }
            } else {
                dpi = 240;
                Log.i("TorriNia-M-CastMediaFormats", logger.format("updateDpi, context is illegal, use PC default DPI : " + dpi));
            }
        }

        LogUtil.logInfoValue("virtualDisplayDpi is : ", dpi, logger, "TorriNia-M-CastMediaFormats");
        return dpi;
    }

    private void solveNegotiationParams(String negotiationInfo) {
        Log.i("TorriNia-M-CastMediaFormats", logger.format("solveNegotiationParams in, negotiationInfo is " + negotiationInfo));
        // A null input leaves all four flags at false.
        if (negotiationInfo == null) {
            Log.e("TorriNia-M-CastMediaFormats", logger.format("solveNegotiationParams negotiationInfo is null"));
        } else {
            try {
                JSONObject json = new JSONObject(negotiationInfo);
                // A missing key gives false for the first three flags. pad_fps_optimization is
                // written only when present. A value that cannot be read as a boolean throws
                // JSONException, which is caught and logged, and any flags assigned before the
                // failing key keep their new values.
                this.h265Supported = json.has("h265_supported") && json.getBoolean("h265_supported");
                this.sliceNumSplice = json.has("slice_num_splice") && json.getBoolean("slice_num_splice");
                this.sliceNumAdvance = json.has("slice_num_advance") && json.getBoolean("slice_num_advance");
                if (json.has("pad_fps_optimization")) {
                    this.padFpsOptimization = json.getBoolean("pad_fps_optimization");
                }
            } catch (JSONException e) {
                Log.e("TorriNia-M-CastMediaFormats",
                        logger.format(LogUtil.newBuilder("ERROR : solveNegotiationParams, JSONException : ").append(e.toString()).toString()));
            }
        }

    }
}
