/*
 * Runs a surface-input MediaCodec video encoder whose input is a virtual display, and turns its
 * output into encrypted, packetized frames. prepareVideoEncoder creates and configures the codec
 * from createMediaFormat. restartVideoEncoder rebuilds it after errors or screen changes and
 * points the virtual display at a fresh input surface, and resumeVideoEncoder lifts input
 * suspension and asks for sync frames. Each output buffer flows from codecCallback through
 * handleOutputBuffer and encodeToVideoTrack, which prepends SPS/PPS to key frames, joins slices,
 * dumps, encrypts, builds a PES packet and an RTP header and hands both to rtpPacketizer. The lock
 * field keeps output handling apart from restart and release, and the size, rotation and
 * display-mode fields feed both the codec format and the per-frame FrameInfo.
 */
package app.torrinia.display;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import app.log.AppLog;
import b.d.b.executor.ThreadPoolManager;
import app.util.DeviceUtils;
import torrinia.session.TorriNiaSession;
import torrinia.cast.format.MediaEventListener;
import torrinia.cast.format.CastMediaFormats;
import torrinia.cast.format.MediaManager;
import media.bitrate.control.FrameInfo;
import media.bitrate.control.RtpPacketizer;
import app.remote.control.ServiceStub;
import app.log2.Logger;
import app.log2.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds all encoder state in public mutable fields. Codec callbacks, the timer task, the content
 * observers and the rotation poller run on other threads, and only the output path,
 * restartVideoEncoder and the codec teardown in release take lock.
 */
public class VideoEncoder implements FloatUtil
{
    /**
     * Read once at class load. When true and a Context is given, the constructor opens a dump
     * file, and dumpVideoData appends each joined frame to it before encryption.
     */
    public static final boolean DEBUG_MEDIA_DUMP = AppLog.getBoolean("IS_DEBUG_TORRINIA_MEDIA_DUMP", false);

    public static final Logger LOG = Logger.getInstance();

    private static final String VIRTUAL_DISPLAY_NAME = "TorriNiaDefaultDisplay";

    /**
     * Written as mediaType into the FrameInfo built by getFrameInfo for each sent frame.
     */
    private static final int MEDIA_FLAG_VIDEO = 257;

    /**
     * Together with DEFAULT_VIDEO_STREAM_ID this bounds the PES stream id: the constructor adds
     * the caller's offset to 224 and falls back to 224 when the sum passes 239.
     */
    private static final int MAX_VIDEO_STREAM_ID = 239;

    private static final int DEFAULT_VIDEO_STREAM_ID = 224;

    /**
     * Default for frameRate. It is used as KEY_FRAME_RATE and as max-fps-to-encoder, and it sets
     * the repeat interval: 1000000 / 30 = 33333 µs.
     */
    private static final int DEFAULT_FRAME_RATE = 30;

    private static final int INITIAL_WIDTH = 1920;

    private static final int INITIAL_HEIGHT = 1080;

    private static final int VIRTUAL_DISPLAY_DENSITY = 320;

    private static final int DUMP_START_NUM = 1;

    private static final int STATE_INITIAL = 1;

    private static final float DEFAULT_IFRAME_INTERVAL = 1.0f;

    /**
     * Vendor encoder keys. createMediaFormat sets them only on boards whose platform does not
     * start with MTK_CHIP, and only when FloatUtil.isUnset is false for iFrameInterval.
     */
    private static final String MAX_QP = "vendor.hisi.MaxQP";

    private static final String MIN_QP = "vendor.hisi.MinQP";

    private static final int MAX_QP_VALUE = 37;

    private static final int MIN_QP_VALUE = 23;

    /**
     * Set to 1 in createMediaFormat only when boardPlatform starts with MTK_CHIP.
     */
    private static final String MTK_VIDEO_WFD = "isWfdVideo";

    /**
     * Parameter keys are passed to MediaCodec as raw strings. request-sync asks for a sync frame,
     * drop-input-frames suspends (1) or resumes (0) surface input, and
     * create-input-buffers-suspended makes the encoder start suspended.
     */
    private static final String REQUEST_SYNC = "request-sync";

    private static final String DROP_INPUT_FRAMES = "drop-input-frames";

    private static final String CREATE_INPUT_BUFFERS_SUSPENDED = "create-input-buffers-suspended";

    private static final String VIDEO_ENCODER_BITRATE_MODE_KEY = "bitrate-mode";

    private static final String VIDEO_ENCODER_PRIORITY_KEY = "priority";

    private static final String VIDEO_ENCODER_FPS_KEY = "max-fps-to-encoder";

    /**
     * Microseconds after which the encoder repeats the last frame when no new one arrives on the
     * surface; createMediaFormat sets it to 1000000 / frameRate.
     */
    private static final String REPEAT_PREVIOUS_FRAME_AFTER = "repeat-previous-frame-after";

    /**
     * Crop and scale keys, used only for display mode 3 at ROTATION_90 in createMediaFormat.
     */
    private static final String HUASI_ENABLE_CROP = "vendor.hisi.EnableCropping";

    private static final String HUASI_CROP_LEFT = "vendor.hisi.CropLeft";

    private static final String HUASI_CROP_RIGHT = "vendor.hisi.CropRight";

    private static final String HUASI_CROP_TOP = "vendor.hisi.CropTop";

    private static final String HUASI_CROP_BOTTOM = "vendor.hisi.CropBottom";

    private static final String HUASI_ENABLE_SCALING = "vendor.hisi.EnableScaling";

    private static final String HUASI_SCALED_WIDTH = "vendor.hisi.ScaledWidth";

    private static final String HUASI_SCALED_HEIGHT = "vendor.hisi.ScaledHeight";

    private static final String HUASI_SCENE_MODE = "vendor.hisi.SceneMode";

    private static final int HUASI_SCENE_MODE_NWEB = 6;

    private static final String MTK_CHIP = "mt";

    /**
     * Milliseconds. logEncryptionCost logs a notice when the time from the frame's start stamp to
     * after encryption exceeds this.
     */
    private static final long DEVICE_TYPE_OTHERS_VIDEO_ENCRYPTION_COST_TIME_LIMIT = 5L;

    /**
     * Period in milliseconds of the frame statistics task.
     */
    private static final int TIMER_RATE = 1000;

    /**
     * Byte threshold in appendSlice. A partial buffer shorter than this is held back when nothing
     * is buffered yet; one at least this long is sent alone.
     */
    private static final int TS_POSSIBLE_MAX_FRAME_LEN = 1400;

    /**
     * Number of one-second runs per info-level statistics log; the other runs log at debug level.
     */
    private static final int FRAME_WINDOW_IN_SEC = 5;

    /**
     * Message id that setResolution posts to messageHandler. Pending ones are removed first, so
     * only the latest size request stays queued.
     */
    static final int MSG_UPDATE_RESOLUTION = 3;

    /**
     * Milliseconds allowed for one onOutputBufferAvailable call, lock wait included, before a
     * notice is logged.
     */
    private static final int FRAME_ENCODE_TIME_LIMIT_MS = 8;

    /**
     * Class and method names resolved by reflection in resumeVideoEncoder when device type 7 finds
     * the keyguard locked. If any lookup fails, the step is skipped.
     */
    private static final String PCMG_LOCK_SCREEN_MSG_CLASS = "android.util.HwPCUtils";

    private static final String PCMG_LOCK_SCREEN_MSG_CLASS_IN = "android.pc.IHwPCManager";

    private static final String PCMG_LOCK_SCREEN_MSG_GET = "getHwPCManager";

    /**
     * Read once at class load and shared by all instances. createMediaFormat picks its vendor keys
     * by whether this starts with MTK_CHIP.
     */
    public static final String boardPlatform = DeviceUtils.getSystemProperty("ro.board.platform", "unknown");

    /**
     * Monitor held while an output buffer is handled, while the codec is restarted and while
     * codec, display and surface are released, so none of these overlap.
     */
    public final Object lock = new Object();

    public final Context context;

    /**
     * I-frame interval in seconds, written to KEY_I_FRAME_INTERVAL. On boards without the MTK_CHIP
     * prefix it also chooses between CBR mode and the vendor scene and QP keys.
     */
    public float iFrameInterval = DEFAULT_IFRAME_INTERVAL;

    public String virtualDisplayName = VIRTUAL_DISPLAY_NAME;

    public int frameRate = DEFAULT_FRAME_RATE;

    /**
     * Base size for the default display mode: updateDisplayAndVideoResolution copies it, swapped
     * for ROTATION_90 and ROTATION_270. setResolution stores it only while the codec or the
     * virtual display is missing.
     */
    public int initialVideoWidth = INITIAL_WIDTH;

    public int initialVideoHeight = INITIAL_HEIGHT;

    /**
     * Encoded size, used by createMediaFormat and reported in each FrameInfo. It can differ from
     * currentVideoWidth, for example after multi-window scaling or in display mode 3.
     */
    public int videoWidth = INITIAL_WIDTH;

    public int videoHeight = INITIAL_HEIGHT;

    /**
     * Size the virtual display is resized to in restartVideoEncoder. It is also the right crop
     * edge for display mode 3 at ROTATION_90.
     */
    public int currentVideoWidth = INITIAL_WIDTH;

    public int currentVideoHeight = INITIAL_HEIGHT;

    /**
     * Bitrate the codec was last configured or updated with. prepareVideoEncoder sets it to
     * defaultBitrate, and updateBitrate changes it only after setParameters succeeds.
     */
    public int currentBitrate;

    public final int deviceType;

    public final int deviceSubType;

    /**
     * Set per device type in the constructor. updateBitrate rejects values outside [minBitrate,
     * maxBitrate], and roundBitrate clamps into that range.
     */
    public int defaultBitrate;

    public int minBitrate;

    public int maxBitrate;

    public int targetBitrate;

    /**
     * Density passed to VirtualDisplay.resize in restartVideoEncoder.
     */
    public int virtualDisplayDpi = VIRTUAL_DISPLAY_DENSITY;

    public int displayType;

    public boolean bitrateConfigured = false;

    /**
     * Frame counter for debug logging in dumpVideoData; it wraps back to 1 at Integer.MAX_VALUE.
     */
    public int dumpCount = DUMP_START_NUM;

    /**
     * Lets the first resumeVideoEncoder call skip the sync-frame request; that call clears it.
     */
    public boolean isFirstResume = true;

    /**
     * True for device types 5, 6 and 7. In prepareVideoEncoder it gates creating
     * callbackHandlerThread and messageHandler.
     */
    public final boolean isMatebookOrPad;

    /**
     * Computed in the constructor as 224 plus the given offset, or 224 when that sum exceeds 239.
     * It goes into every PES packet.
     */
    public final int streamId;

    public int state = STATE_INITIAL;

    /**
     * AVC by default; used both to create the codec and to look up its capabilities.
     */
    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

    public MediaCodec mediaCodec = null;

    public Surface inputSurface = null;

    public VirtualDisplay virtualDisplay = null;

    /**
     * Both dump streams stay null unless DEBUG_MEDIA_DUMP opened the dump file; closeStreams
     * closes each one separately.
     */
    public BufferedOutputStream dumpStream = null;

    public FileOutputStream dumpFileStream;

    public RtpPacketizer rtpPacketizer = null;

    public CastMediaFormats mediaFormats = null;

    /**
     * SPS and PPS bytes from the output format's csd-0 and csd-1, with their lengths in the fields
     * below. copyFrameData prepends them to key frames, and both are reset to null and 0 when the
     * format lacks them.
     */
    public byte[] spsData = null;

    public byte[] ppsData = null;

    public int spsLength = 0;

    public int ppsLength = 0;

    public int lastRotation = 0;

    /**
     * Surface rotation used in the resolution update, the display mode 3 crop and FrameInfo;
     * prepareVideoEncoder resets it to ROTATION_0.
     */
    public int rotation = Surface.ROTATION_0;

    public boolean hasNavigationBar = false;

    /**
     * Set from BUFFER_FLAG_KEY_FRAME for each buffer before copyFrameData, which may clear it for
     * later slices of a key frame. The final value is passed to packetize.
     */
    public boolean isKeyFrame;

    public MediaEventListener encoderCallback = null;

    public KeyguardManager keyguardManager = null;

    /**
     * Looper thread for codec callbacks. restartVideoEncoder requires it and creates
     * callbackHandler on its looper.
     */
    public HandlerThread callbackThread = null;

    public Handler callbackHandler = null;

    /**
     * Created on callbackHandlerThread by prepareVideoEncoder, only for isMatebookOrPad devices;
     * setResolution posts MSG_UPDATE_RESOLUTION to it.
     */
    public Handler messageHandler = null;

    public HandlerThread callbackHandlerThread = null;

    public boolean isStarted;

    /**
     * True after a successful resume. restartVideoEncoder resumes again when it is set, and
     * release clears it.
     */
    public boolean isPlaying = false;

    /**
     * Uptime in microseconds at the last resume. encodeToVideoTrack subtracts it from the frame
     * time to get the RTP time for device type 7.
     */
    public long resumeTimeUs = -1l;

    /**
     * First frame's codec timestamp and its elapsed realtime, both in µs. Both stay -1 until the
     * first device type 7 frame; later frames are offset by their difference.
     */
    public long firstFrameTimeUs = -1l;

    public long firstFrameElapsedUs = -1l;

    /**
     * Selects the branch of updateDisplayAndVideoResolution; mode 3 also enables the gesture check
     * and the vendor crop. It stays 0 until processRotationOrDisplayModeChanged receives a
     * non-zero mode.
     */
    public int displayMode = 0;

    /**
     * First comma-separated field of ro.config.hw_fold_disp, or 0 if unset. It is used as one side
     * of the encoded size in display mode 3 and for the crop top.
     */
    public int secondaryScreenWidth = 0;

    public FrameInfo frameInfo = null;

    public ServiceStub packetizer = null;

    /**
     * Collects the partial slices of the current frame. appendSlice sets it to null when a frame
     * completes and recreates it lazily on the next call.
     */
    public ByteArrayOutputStream sliceStream;

    public boolean pendingSlice = false;

    /**
     * True when setSliceNum was given more than one slice. It turns on partial-frame handling in
     * encodeToVideoTrack and appendSlice.
     */
    public boolean sliceEnabled = false;

    /**
     * True while the next key-frame buffer still needs SPS and PPS in front. It is cleared after
     * prepending and set again when a key frame's last slice is copied.
     */
    public boolean needsParameterSets = true;

    /**
     * Codec timestamp of the frame being assembled; a different value marks a new frame in
     * appendSlice.
     */
    public long lastTimestampUs = 0;

    /**
     * Uptime in milliseconds when the current frame's first buffer arrived. It is the basis for
     * the encryption-cost log and, times 1000, for the frame time in µs.
     */
    public long lastFrameTimeMs = SystemClock.uptimeMillis();

    public Timer frameStatsTimer = null;

    public TimerTask frameStatsTask = null;

    /**
     * Atomic because output handling increments it on the codec callback thread while the Timer
     * thread reads and resets it.
     */
    public final AtomicInteger framesInWindow = new AtomicInteger();

    public int multiWindowMode = 0;

    /**
     * Counts Timer runs modulo 5, so one run in five logs at info level; resumeVideoEncoder resets
     * it to 0.
     */
    public int statsWindowIndex = 0;

    /**
     * Chooses the bitrate range from deviceType, opens the optional dump file and fixes the PES
     * stream id. The codec itself is created later by prepareVideoEncoder.
     */
    public VideoEncoder(
            Context context,
            int deviceType,
            int deviceSubType,
            MediaEventListener callback,
            RtpPacketizer packetizer,
            int streamId)
    {
        Log.i("TorriNia-M-EncoderVideo",
                LOG.format("VideoEncoder Constructor in,deviceType is " + deviceType + "deviceSubType is " + deviceSubType));

        this.context = context;
        // The dump file is recreated empty on each construction. An exception before the streams
        // open is only logged, which leaves both dump streams null so dumpVideoData writes
        // nothing.
        if (this.context != null && DEBUG_MEDIA_DUMP) {
            try {
                File file = new File(this.context.getFilesDir(), "TorriNia_Media_Video.es");
                if (file.exists()) {
                    boolean isFileDelete = file.delete();
                    LOG.debug("TorriNia-M-EncoderVideo", "File is delete : " + isFileDelete);
                }
                boolean isFileCreate = file.createNewFile();
                LOG.debug("TorriNia-M-EncoderVideo", "New file is create : " + isFileCreate);
                dumpFileStream = new FileOutputStream(file);
                dumpStream = new BufferedOutputStream(dumpFileStream);
            } catch (IOException | SecurityException e) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : TorriNia VideoDump Exception : " + e.toString()));
            }
        }
        sliceStream = new ByteArrayOutputStream();

        this.deviceType = deviceType;
        this.deviceSubType = deviceSubType;
        // Device types 5, 6 and 7 set isMatebookOrPad and use an 8M default within 3M–10M. Type 8
        // uses the same numbers without the flag, and all other types use a 2M default within
        // 1M–2M.
        if (this.deviceType == 5 || this.deviceType == 6 || this.deviceType == 7) {
            isMatebookOrPad = true;
            defaultBitrate = 8000000;
            minBitrate = 3000000;
            maxBitrate = 10000000;
        } else {
            isMatebookOrPad = false;
            if (this.deviceType != 8) {
                defaultBitrate = 2000000;
                minBitrate = 1000000;
                maxBitrate = 2000000;
            } else {
                defaultBitrate = 8000000;
                minBitrate = 3000000;
                maxBitrate = 10000000;
            }
        }
        targetBitrate = maxBitrate;
        if (callback != null) {
            encoderCallback = callback;
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("DefaultVideoBitrate is : " + MediaManager.formatBitrate(defaultBitrate)
                + ", minVideoBitrate is " + MediaManager.formatBitrate(minBitrate) + ", maxVideoBitrate is " + maxBitrate));

        rtpPacketizer = packetizer;

        // Example: offset 3 gives 227. Offset 20 gives 244, which is above 239, so 224 is used.
        int streamIdInt = DEFAULT_VIDEO_STREAM_ID + streamId;
        if (streamIdInt > MAX_VIDEO_STREAM_ID) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : Video StreamId is : " + streamIdInt + ", so we use " + DEFAULT_VIDEO_STREAM_ID));
            this.streamId = DEFAULT_VIDEO_STREAM_ID;
        } else {
            this.streamId = streamIdInt;
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("VideoEncoder Constructor out"));
    }

    /**
     * Asynchronous codec callbacks, registered with callbackHandler in restartVideoEncoder. An
     * error triggers a restart with isUpdateDisplayMode true, so the virtual display is resized as
     * well.
     */
    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback()
    {
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException exception)
        {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : MediaCodec Callback onError : " + exception.toString()));
            restartVideoEncoder(false, 0, true);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
        {
            // The timing starts before lock is taken, so a long restart or release holding the
            // lock shows up in this cost too.
            long startTime = System.currentTimeMillis();
            synchronized (lock) {
                LOG.debug("TorriNia-M-EncoderVideo", "onOutputBufferAvailable enter, index is " + index);
                handleOutputBuffer(VideoEncoder.this, codec, index, info);
            }
            long endTime = System.currentTimeMillis();
            long costTime = endTime - startTime;
            LOG.debug("TorriNia-M-EncoderVideo", "solve onOutputBufferAvailable done, cost : " + costTime + " ms!");
            if (costTime > FRAME_ENCODE_TIME_LIMIT_MS) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("NOTICE : solve onOutputBufferAvailable cost : " + costTime
                        + " ms, should less than " + FRAME_ENCODE_TIME_LIMIT_MS + " ms!"));
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat newFormat)
        {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("MediaCodec Callback onOutputFormatChanged"));
            try {
                // Reads the format from the codec rather than from newFormat; an
                // IllegalStateException here is only logged.
                handleOutputFormatChanged(codec.getOutputFormat());
            } catch (IllegalStateException e) {
                Log.e("TorriNia-M-EncoderVideo",
                        LOG.format("ERROR : onOutputFormatChanged IllegalStateException : " + e.toString()));
            }
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index)
        {
            // Input comes from the encoder's input surface, so there are no input buffers to fill.
            return;
        }
    };

    /**
     * Handles one encoder output buffer and always hands the buffer back to the codec.
     */
    public static void handleOutputBuffer(VideoEncoder encoder, MediaCodec codec, int index, MediaCodec.BufferInfo info)
    {
        // Called from codecCallback while lock is held. Valid buffers go through
        // encodeToVideoTrack and count toward framesInWindow, INFO_OUTPUT_FORMAT_CHANGED refreshes
        // SPS and PPS, and other negative indices are only logged. A null mediaCodec, as after
        // release, skips the work.
        try {
            if (encoder.mediaCodec != null && codec != null) {
                if (index >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer != null && info != null) {
                        encoder.encodeToVideoTrack(outputBuffer, info);
                        encoder.framesInWindow.incrementAndGet();
                    } else {
                        Log.e("TorriNia-M-EncoderVideo",
                                LOG.format("ERROR : encodeToVideoTrack, encodeData or bufferInfo is null"));
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    encoder.handleOutputFormatChanged(codec.getOutputFormat());
                } else {
                    Log.w("TorriNia-M-EncoderVideo", LOG.format("doOutputBufferAvailable index = " + index));
                }
            } else {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : onOutputBufferAvailable MediaCodec is null"));
            }
        } catch (IllegalStateException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : onOutputBufferAvailable IllegalStateException : " + e.toString()));
        } finally {
            // Runs even when encoding threw, so the codec gets its output buffer back. Render is
            // false because the output is consumed as bytes, not displayed.
            if (codec != null) {
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (IllegalStateException e) {
                    Log.e("TorriNia-M-EncoderVideo",
                            LOG.format("ERROR : onOutputBufferAvailable IllegalStateException : " + e.toString()));
                }
            }
        }
    }

    /**
     * Creates an encoder just to read its capabilities, and releases it again. Any creation or
     * lookup failure counts as unsupported.
     */
    public static boolean isFeatureSupported(String mimeType, String feature)
    {
        Log.i("TorriNia-M-EncoderVideo",
                LOG.format("isFeatureSupported in , MimeType is " + mimeType + ", Feature is " + feature));
        MediaCodec codec = null;
        try {
            // Creating a codec allocates an encoder instance, so the finally block releases it on
            // every path, including the early return for null capabilities.
            codec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            if (capabilities == null) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : isFeatureSupported in, but capabilities is null"));
                return false;
            }
            boolean isFeatureSupported = capabilities.isFeatureSupported(feature);
            Log.i("TorriNia-M-EncoderVideo", LOG.format("isFeatureSupported out, return " + isFeatureSupported));

            return isFeatureSupported;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : isFeatureSupported Exception " + e.toString()));
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("isFeatureSupported out, return false"));

        return false;
    }

    public static boolean isH265EncoderSupported()
    {
        List<MediaCodecInfo> infos = null;

        Log.i("TorriNia-M-EncoderVideo", LOG.format("isH265EncoderSupport in"));

        // Scans only regular codecs and decides by name: the first encoder whose lower-cased name
        // contains "hevc" gives true. Locale.ENGLISH keeps the lower-casing independent of the
        // device locale.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        infos = Arrays.asList(mediaCodecList.getCodecInfos());
        for (MediaCodecInfo codecInfo : infos) {
            String codecName = codecInfo.getName();
            if (codecInfo.isEncoder() && codecName.toLowerCase(Locale.ENGLISH).contains("hevc")) {
                Log.i("TorriNia-M-EncoderVideo", LOG.format("isH265EncoderSupport out, return true"));
                return true;
            }
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("isH265EncoderSupport out, return false"));
        return false;
    }

    public boolean setResolution(int width, int height, int multiWindowMode) {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("setVideoEncoderWidthHeight in, width is " + width + ", height is "
                + height + ", multiWindowMode is " + multiWindowMode));
        if (width <= 0) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : setVideoEncoderWidthHeight with illegal width : " + width));
            return false;
        }
        if (height <= 0) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : setVideoEncoderWidthHeight with illegal height : " + height));
            return false;
        }
        videoWidth = width;
        videoHeight = height;
        currentVideoWidth = videoWidth;
        currentVideoHeight = videoHeight;
        // Multi-window on device type 5, subtype 51, scales the encoded size by the global setting
        // multidisplay_scalingratio (default 1.0) and halves it with a +2 bias, while
        // currentVideo* keeps the unscaled size. Example: ratio 1.0 and 2560x1600 give 1281x801. A
        // result of 0 or less returns false, with both size pairs already holding the new unscaled
        // values.
        if (deviceType == 5 && deviceSubType == 51 && multiWindowMode == 1) {
            float multiDisplayScalingRatio = Settings.Global.getFloat(context.getContentResolver(),
                    "multidisplay_scalingratio", 1.0F);
            int scaledWidth = (int)((multiDisplayScalingRatio * videoWidth + 2) / 2);
            int scaledHeight = (int)((multiDisplayScalingRatio * videoHeight + 2) / 2);
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                Log.e("TorriNia-M-EncoderVideo",
                        LOG.format("setVideoEncoderWidthHeight, illegal scalingRatio : " + multiDisplayScalingRatio));
                return false;
            }
            videoWidth = scaledWidth;
            videoHeight = scaledHeight;
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("setVideoEncoderWidthHeight" + " mVideoWidth: " + videoWidth
                + ", mVideoHeight: " + videoHeight + ", mCurrentVideoWidth: " + currentVideoWidth
                + ", mCurrentVideoHeight: " + currentVideoHeight + ", mInitialVideoWidth: " + initialVideoWidth
                + ", mInitialVideoHeight: " + initialVideoHeight));

        // While the codec or virtual display is missing, the size only becomes the base used
        // later. Once both exist, MSG_UPDATE_RESOLUTION is posted with arg1 0 and the multi-window
        // mode in arg2 for messageHandler, replacing any pending one.
        if (mediaCodec == null || virtualDisplay == null) {
            initialVideoWidth = width;
            initialVideoHeight = height;
        } else {
            messageHandler.removeMessages(MSG_UPDATE_RESOLUTION);
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_RESOLUTION;
            msg.arg1 = 0;
            msg.arg2 = multiWindowMode;
            messageHandler.sendMessage(msg);
        }

        return true;
    }

    /**
     * Creates the Timer and task on first use and schedules the task at once, then every
     * TIMER_RATE ms. Scheduling an already scheduled task throws IllegalStateException, which is
     * only logged, so a repeated resume keeps the running schedule.
     */
    public final void startFrameStatisticsTimer() {
        LOG.debug("TorriNia-M-EncoderVideo", "startFrameStatisticsTimer");
        if (null == frameStatsTimer) {
            frameStatsTimer = new Timer();
        }
        if (null == frameStatsTask) {
            frameStatsTask = new TimerTask() {
                @Override
                public void run()
                {
                    // Read and reset in one step, so no frame counted meanwhile is lost.
                    int frames = framesInWindow.getAndSet(0);
                    // The run with index 0 logs the last second's count at info level and the next
                    // four log at debug level; then the index wraps to 0.
                    if (statsWindowIndex == 0) {
                        Log.i("TorriNia-M-EncoderVideo",
                                LOG.format("We have got " + frames + " frames from Encoder."));
                    } else {
                        LOG.debug("TorriNia-M-EncoderVideo", "We have got " + frames + " frames from Encoder.");
                    }
                    statsWindowIndex = (statsWindowIndex + 1) % FRAME_WINDOW_IN_SEC;
                }
            };
        }

        try {
            frameStatsTimer.schedule(frameStatsTask, 0, TIMER_RATE);
        } catch (IllegalStateException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("mFrameStatisticsTimer has been started and has not been cancelled."));
        }
    }

    /**
     * Updates the bitrate of the running encoder.
     */
    public final boolean updateBitrate(int bitrate) {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("updateBitrate in, newBitrate is " + bitrate));

        // An equal value returns true without touching the codec. Example with the default range
        // 1M–2M: 2.5M returns false, while 1.5M is applied to a live codec through
        // PARAMETER_KEY_VIDEO_BITRATE.
        if (currentBitrate == bitrate) {
            return true;
        }
        if (bitrate < minBitrate || bitrate > maxBitrate) {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("setVideoEncoderBitrate, but bitrate is illegal : " + bitrate));
            return false;
        }

        // Without a codec the call returns true but stores nothing, and prepareVideoEncoder later
        // starts from defaultBitrate.
        if (mediaCodec != null) {
            try {
                Log.i("TorriNia-M-EncoderVideo", LOG.format("setVideoEncoderBitrate when encoding, new bitrate : "
                        + MediaManager.formatBitrate(bitrate)));
                Bundle param = new Bundle();
                param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                mediaCodec.setParameters(param);
                currentBitrate = bitrate;
            } catch (IllegalStateException e) {
                Log.e("TorriNia-M-EncoderVideo",
                        LOG.format("ERROR : setVideoEncoderBitrate IllegalStateException : " + e.toString()));
                Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                return false;
            }
        }
        return true;
    }

    public final void updateDisplayAndVideoResolution(int currDisplayMode, int currRotation) {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("updateDisplayAndVideoResolution in"));
        // Reads the device's current display metrics. Modes 1 and 2 use them for both the virtual
        // display and the encoded size in each listed rotation; an unknown rotation leaves all
        // sizes as they were.
        DisplayMetrics metrics = NetworkUtils.getDisplayMetrics(context);
        switch (currDisplayMode) {
            case 1:
            case 2:
                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInFullScreenOrMainScreen in"));

                switch (currRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        currentVideoWidth = metrics.widthPixels;
                        currentVideoHeight = metrics.heightPixels;
                        videoWidth = metrics.widthPixels;
                        videoHeight = metrics.heightPixels;
                        break;
                    default:
                        LOG.debug("TorriNia-M-EncoderVideo", "currRotation is not support");
                        break;
                }

                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInFullScreenOrMainScreen out"));
                break;
            case 3:
                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInSecondaryScreen in"));

                // In mode 3 the virtual display keeps the full metrics, while the encoded size
                // uses secondaryScreenWidth on one side. ROTATION_90 uses the fixed width 3190,
                // the same value createMediaFormat scales to in that case, and gesture navigation
                // is rechecked afterwards.
                switch (currRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        currentVideoWidth = metrics.widthPixels;
                        currentVideoHeight = metrics.heightPixels;
                        videoWidth = secondaryScreenWidth;
                        videoHeight = metrics.heightPixels;
                        break;
                    case Surface.ROTATION_90:
                        currentVideoWidth = metrics.widthPixels;
                        currentVideoHeight = metrics.heightPixels;
                        videoWidth = 3190;
                        videoHeight = metrics.heightPixels;
                        break;
                    case Surface.ROTATION_270:
                        currentVideoWidth = metrics.widthPixels;
                        currentVideoHeight = metrics.heightPixels;
                        videoWidth = metrics.widthPixels;
                        videoHeight = secondaryScreenWidth;
                        break;
                    default:
                        LOG.debug("TorriNia-M-EncoderVideo", "currRotation is not support");
                        break;
                }

                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInSecondaryScreen out"));
                checkGestureNavigation();
                break;
            // Mode 4 leaves every size unchanged.
            case 4:
                Log.i("TorriNia-M-EncoderVideo", LOG.format("update resolution for collaborative display mode."));
                break;
            default:
                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInStandardScreen in"));

                // Other modes derive from the stored base size, swapped for quarter turns.
                // Example: base 1920x1080 at ROTATION_90 gives 1080x1920 for both size pairs.
                switch (currRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        currentVideoWidth = initialVideoWidth;
                        currentVideoHeight = initialVideoHeight;
                        videoWidth = initialVideoWidth;
                        videoHeight = initialVideoHeight;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        currentVideoWidth = initialVideoHeight;
                        currentVideoHeight = initialVideoWidth;
                        videoWidth = initialVideoHeight;
                        videoHeight = initialVideoWidth;
                        break;
                    default:
                        LOG.debug("TorriNia-M-EncoderVideo", "currRotation is not support");
                        break;
                }

                Log.i("TorriNia-M-EncoderVideo", LOG.format("updateResolutionInStandardScreen out"));
                break;
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("updateDisplayAndVideoResolution out, " + "currRotation: " + rotation
                + ", currDisplayMode: " + displayMode + ", mCurrentVideoWidth: " + currentVideoWidth
                + ", mCurrentVideoHeight: " + currentVideoHeight + ", mVideoWith: " + videoWidth
                + ", mVideoHeight: " + videoHeight));
    }

    public final void checkNavigationBar() {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("checkDeviceHasNavigationBar in"));

        // value 1 means no navigation bar, value 0 means has navigation bar.
        String navigationMin = "navigationbar_is_min";
        // A missing setting reads as 0, so hasNavigationBar becomes true. The new value is
        // reported in the next FrameInfo.
        int navigationBarIsMin = Settings.Global.getInt(context.getContentResolver(), navigationMin, 0);
        if (navigationBarIsMin == 1) {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("checkDeviceHasNavigationBar out, noNavigationBar"));
            hasNavigationBar = false;
        } else {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("checkDeviceHasNavigationBar out, hasNavigationBar"));
            hasNavigationBar = true;
        }
        Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
    }

    public final void checkGestureNavigation() {
        // Only display mode 3 consults the gesture setting. There, secure_gesture_navigation equal
        // to 1 clears hasNavigationBar, and any other value, including a missing one, sets it.
        if (displayMode != 3) {
            return;
        }
        Log.i("TorriNia-M-EncoderVideo", LOG.format("checkDeviceIsGestureNavigationEnabled in"));
        String gestureNavigation = "secure_gesture_navigation";
        int enableGestureNavigation = Settings.Secure.getInt(context.getContentResolver(), gestureNavigation, 0);
        if (enableGestureNavigation == 1) {
            Log.i("TorriNia-M-EncoderVideo",
                    LOG.format("checkDeviceIsGestureNavigationEnabled out, hasGestureNavigation."));
            hasNavigationBar = false;
        } else {
            Log.i("TorriNia-M-EncoderVideo",
                    LOG.format("checkDeviceIsGestureNavigationEnabled out, noGestureNavigation."));
            hasNavigationBar = true;
        }
        Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
    }

    public final void checkForPresentationDisplays() {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("checkForPresentationDisplays in"));
    }

    public final void closeStreams() {
        // Each stream is closed in its own try, so an IOException from one does not skip the
        // others; the fields keep their references afterwards.
        try {
            if (dumpStream != null) {
                dumpStream.close();
            }
        } catch (IOException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : releaseVideoEncoder TorriNiaVideoDumpStream IOException : " + e.toString()));
        }

        try {
            if (dumpFileStream != null) {
                dumpFileStream.close();
            }
        } catch (IOException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : releaseVideoEncoder OutputStream IOException : " + e.toString()));
        }

        try {
            if (sliceStream != null) {
                sliceStream.close();
            }
        } catch (IOException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : releaseVideoEncoder SliceStream IOException : " + e.toString()));
        }
    }

    /**
     * Returns the frame the caller should go on and send (the buffered slices and this last one
     * joined), and null when the slice was only buffered. With slicing off it only stamps
     * lastFrameTimeMs, in milliseconds, as the encryption-timing start.
     */
    public final byte[] appendSlice(MediaCodec.BufferInfo buffer, boolean completed, byte[] frame, int length) throws IOException {
        if (sliceEnabled) {
            if (sliceStream == null) {
                sliceStream = new ByteArrayOutputStream();
            }

            final long latestTimestamp = buffer.presentationTimeUs;
            final boolean isFrameUpdate = (latestTimestamp != lastTimestampUs);

            // A new codec timestamp starts a new frame. Leftover slices of an unfinished earlier
            // frame are logged and discarded, and the start time is stamped once so all slices of
            // the frame share it.
            if (isFrameUpdate) {
                if (sliceStream.size() > 0) {
                    Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : CurrTimestamp is " + lastTimestampUs
                            + ", latestTimestamp is " + latestTimestamp));

                    sliceStream.close();
                    sliceStream = null;
                    sliceStream = new ByteArrayOutputStream();
                }

                lastFrameTimeMs = SystemClock.uptimeMillis();
                lastTimestampUs = latestTimestamp;
            }

            // Example: a 900-byte partial slice with nothing buffered is stored and null is
            // returned; the completing 500-byte slice with the same timestamp is appended and the
            // joined 1400 bytes are returned. A partial slice of 1400 bytes or more with nothing
            // buffered falls through and is returned alone.
            if (!completed) {
                if (sliceStream.size() > 0 || length < TS_POSSIBLE_MAX_FRAME_LEN) {
                    sliceStream.write(frame, 0, length);
                    return null;
                }
            } else if (sliceStream.size() > 0) {
                sliceStream.write(frame, 0, length);
                frame = sliceStream.toByteArray();
                sliceStream.close();
                sliceStream = null;
            }
        } else {
            lastFrameTimeMs = SystemClock.uptimeMillis();
        }
        return frame;
    }

    public final void encodeToVideoTrack(ByteBuffer encodeData, final MediaCodec.BufferInfo bufferInfo) {
        // Codec-config buffers carry SPS/PPS, which handleOutputFormatChanged already keeps from
        // the output format, so they are emptied and skipped like any zero-size buffer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            return;
        }

        byte[] frame;
        try {
            boolean isLastSlice = true;
            // A partial frame only counts when slice mode is on; otherwise every buffer is treated
            // as a whole frame.
            if (sliceEnabled && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0) {
                isLastSlice = false;
            }
            // This must be set before copyFrameData,
            // which reads isKeyFrame to decide whether to prepend SPS/PPS.
            isKeyFrame = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);

            frame = copyFrameData(encodeData, bufferInfo, isLastSlice);

            // A null return means the bytes were buffered as a partial slice. Nothing is dumped,
            // encrypted or sent for this buffer.
            frame = appendSlice(bufferInfo, isLastSlice, frame, frame.length);
            if (frame == null) {
                return;
            }
            final int frameLength = frame.length;

            dumpVideoData(frame);

            // An empty result from encrypt counts as failure, and the frame is dropped after it
            // was already dumped.
            frame = rtpPacketizer.encrypt(frame);
            if (frame.length == 0) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : encrypt es frame error"));
                return;
            }

            logEncryptionCost(lastFrameTimeMs, frameLength, frame.length, bufferInfo.flags, bufferInfo.presentationTimeUs);

            // The frame time in microseconds; the stored one stays in milliseconds for the next
            // slice of the same frame.
            final long prevSystemTimeUs = lastFrameTimeMs * 1000;
            final long presentationTimeUs = computePresentationTime(bufferInfo.presentationTimeUs, prevSystemTimeUs, bufferInfo);
            // For device types other than 7, both times equal prevSystemTimeUs. For type 7, the
            // PES time is the codec timestamp moved onto elapsed realtime, and the RTP time is the
            // microseconds since the last resume, because no BufferInfo is passed here.
            final long rtpTimeUs = computePresentationTime(prevSystemTimeUs - resumeTimeUs, prevSystemTimeUs, null);

            // The PES packet carries streamId and the presentation time. The RTP header carries
            // the RTP time and an extension built from the shared FrameInfo with the current
            // rotation, size, display mode and flags.
            byte[] pesPacket = RtpPacketizer.packetizePes(streamId, null, presentationTimeUs, frame);
            byte[] header = RtpPacketizer.buildRtpHeader(27, rtpTimeUs, null,
                    RtpPacketizer.buildExpandHead(getFrameInfo(bufferInfo.flags)));

            // isKeyFrame and isLastSlice tell the packetizer whether this is a key frame and
            // whether the frame ends with this packet.
            rtpPacketizer.packetize(header, true, pesPacket, isKeyFrame, isLastSlice);
        } catch (IllegalArgumentException | BufferUnderflowException | IndexOutOfBoundsException | ArrayStoreException | IOException e) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : encodeToVideoTrack, Exception : " + e.toString()));
        }
    }

    public final ServiceStub getPacketizer() {
        // Creates one ServiceStub lazily and keeps it for later calls.
        if (null == packetizer) {
            packetizer = new ServiceStub();
        }

        return packetizer;
    }

    /**
     * Reuses a single FrameInfo and overwrites every field on each call, so a caller must be done
     * with it before the next frame.
     */
    public final FrameInfo getFrameInfo(int flags) {
        if (null == frameInfo) {
            frameInfo = new FrameInfo();
        }

        frameInfo.mediaType = MEDIA_FLAG_VIDEO;
        frameInfo.rotation = rotation;
        frameInfo.hasNavigationBar = hasNavigationBar;
        frameInfo.displayMode = displayMode;
        frameInfo.width = videoWidth;
        frameInfo.height = videoHeight;
        frameInfo.flags = flags;
        return frameInfo;
    }

    public final void readSecondaryScreenWidth() {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("getSecondaryScreenWidth in."));
        // Example: a value of "800,2400" gives 800. A missing or empty property, or a non-numeric
        // first field, leaves secondaryScreenWidth unchanged.
        String hwFoldDisp = DeviceUtils.getSystemProperty("ro.config.hw_fold_disp", null);
        if (hwFoldDisp == null || "".equals(hwFoldDisp)) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("not hw fold display."));
            return;
        }
        try {
            secondaryScreenWidth = Integer.parseInt(hwFoldDisp.split(",")[0]);
        } catch (NumberFormatException e) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("hwFoldDispArray parse exception."));
            return;
        }
        Log.i("TorriNia-M-EncoderVideo",
                LOG.format("getSecondaryScreenWidth out, mSecondaryScreenWidth: " + secondaryScreenWidth));
    }

    public final MediaFormat createMediaFormat() {
        // Builds the format from the current encoded size, currentBitrate, frameRate and
        // iFrameInterval, so those fields must be updated first. It serves both the first
        // configure and each restart.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, currentBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // From Android Q the encoder starts with surface input suspended; resumeVideoEncoder lifts
        // this by setting drop-input-frames to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaFormat.setInteger(CREATE_INPUT_BUFFERS_SUSPENDED, 1);
        }

        // Priority 0 asks the codec for realtime operation.
        mediaFormat.setInteger(VIDEO_ENCODER_PRIORITY_KEY, 0);
        // On MTK_CHIP boards a vendor flag is set, and from Q max-fps-to-encoder is applied unless
        // the pad FPS optimization for device type 5, subtype 51, is on.
        if (boardPlatform.startsWith(MTK_CHIP)) {
            mediaFormat.setInteger(MTK_VIDEO_WFD, 1);
            if (mediaFormats != null && mediaFormats.padFpsOptimization &&
                    deviceType == 5 && deviceSubType == 51) {
                LOG.debug("TorriNia-M-EncoderVideo", "Mtk PadFpsOptimization success");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaFormat.setFloat(VIDEO_ENCODER_FPS_KEY, frameRate);
            }
        } else {
            // Display mode 3 at ROTATION_90 crops rows from videoHeight - secondaryScreenWidth + 1
            // to videoHeight and columns 1 to currentVideoWidth, then scales to 3190 by
            // videoHeight. Example: height 2400 and secondary width 800 give a crop top of 1601.
            if (displayMode == 3 && rotation == Surface.ROTATION_90) {
                Log.i("TorriNia-M-EncoderVideo", LOG.format("secondary screen rotate to the left"));
                mediaFormat.setInteger(HUASI_ENABLE_CROP, 1);
                mediaFormat.setInteger(HUASI_CROP_LEFT, 1);
                mediaFormat.setInteger(HUASI_CROP_RIGHT, currentVideoWidth);
                mediaFormat.setInteger(HUASI_CROP_TOP, videoHeight - secondaryScreenWidth + 1);
                mediaFormat.setInteger(HUASI_CROP_BOTTOM, videoHeight);
                mediaFormat.setInteger(HUASI_ENABLE_SCALING, 1);
                mediaFormat.setInteger(HUASI_SCALED_WIDTH, 3190);
                mediaFormat.setInteger(HUASI_SCALED_HEIGHT, videoHeight);
            }
            // Without the pad optimization, the last frame is repeated after 1000000 / frameRate
            // µs (33333 at 30 fps) when no new frame arrives. From Q the encoder input rate is
            // also capped at frameRate.
            if (mediaFormats != null && mediaFormats.padFpsOptimization &&
                    deviceType == 5 && deviceSubType == 51) {
                LOG.debug("TorriNia-M-EncoderVideo", "HiSi PadFpsOptimization success");
            } else {
                mediaFormat.setLong(REPEAT_PREVIOUS_FRAME_AFTER, 1000000L / frameRate);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaFormat.setFloat(VIDEO_ENCODER_FPS_KEY, frameRate);
                }
            }

            // When FloatUtil.isUnset holds for iFrameInterval, constant-bitrate mode is chosen;
            // otherwise the vendor scene mode and a QP range from 23 to 37 are set.
            if (FloatUtil.isUnset(iFrameInterval)) {
                mediaFormat.setInteger(VIDEO_ENCODER_BITRATE_MODE_KEY, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            } else {
                mediaFormat.setInteger(HUASI_SCENE_MODE, HUASI_SCENE_MODE_NWEB);
                mediaFormat.setInteger(MAX_QP, MAX_QP_VALUE);
                mediaFormat.setInteger(MIN_QP, MIN_QP_VALUE);
            }
        }
        LOG.debug("TorriNia-M-EncoderVideo", "getVideoMediaFormat out, MediaFormat is : " + mediaFormat.toString());
        return mediaFormat;
    }

    /**
     * prepareVideoEncoder
     *
     * @return true  success,
     *         false failure
     */
    public final boolean prepareVideoEncoder() throws IOException {
        // Only isMatebookOrPad devices get callbackHandlerThread and messageHandler here.
        if (isMatebookOrPad) {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("prepareVideoEncoderForMatebookOrPad in."));
            Log.i("TorriNia-M-EncoderVideo", LOG.format("initCallbackHandlerThread in."));
            callbackHandlerThread = new HandlerThread("TorriNiaVideoEncoderCallback");
            callbackHandlerThread.start();
            messageHandler = new EncoderHandler(this, callbackHandlerThread.getLooper());
            LOG.debug("TorriNia-M-EncoderVideo", "watchRotation in");
            LOG.debug("TorriNia-M-EncoderVideo", "registerFoldDisplayModeListener in");
            Log.i("TorriNia-M-EncoderVideo", LOG.format("prepareVideoEncoderForMatebookOrPad out."));
        }

        // An IOException from createEncoderByType propagates to the caller.
        mediaCodec = MediaCodec.createEncoderByType(mimeType);
        currentBitrate = defaultBitrate;

        // Read before createMediaFormat, which uses secondaryScreenWidth for the display mode 3
        // crop.
        readSecondaryScreenWidth();

        Log.i("TorriNia-M-EncoderVideo", LOG.format("getCurrentRotation in"));
        // The encoder starts unrotated.
        rotation = Surface.ROTATION_0;
        try {
            mediaCodec.configure(createMediaFormat(), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Fall back to a resolution within the encoder's supported size range.
            boolean isResolutionAdjusted = false;
            Log.i("TorriNia-M-EncoderVideo", LOG.format("adjustResolution in"));
            // First rounds both sides down to even values, then shrinks them proportionally when
            // either side exceeds the larger of the supported maximum height and width. Example:
            // 5000x2000 with maximum 4096 gives a scale of 5000/4096 and a result of 4096x1638.
            int adjustedHeight = videoHeight / 2 * 2;
            int adjustedWidth = videoWidth / 2 * 2;
            try {
                MediaCodecInfo.CodecCapabilities capabilities = mediaCodec.getCodecInfo().getCapabilitiesForType(mimeType);
                if (capabilities == null) {
                    Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : adjustResolution in, but capabilities is null"));
                } else {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                    if (videoCapabilities != null) {
                        Log.i("TorriNia-M-EncoderVideo", LOG.format("adjustResolution in, getSupportedHeights : "
                                + videoCapabilities.getSupportedHeights() + "adjustResolution in, getSupportedWidths : "
                                + videoCapabilities.getSupportedWidths()));
                        int maxSize = Math.max(videoCapabilities.getSupportedHeights().getUpper(),
                                videoCapabilities.getSupportedWidths().getUpper());
                        if (adjustedHeight > maxSize || adjustedWidth > maxSize) {
                            Log.i("TorriNia-M-EncoderVideo", LOG.format("adjustResolution in, reduce resolution"));
                            double maxSizeDouble = maxSize;
                            double scale = Math.max(adjustedHeight / maxSizeDouble, adjustedWidth / maxSizeDouble);
                            adjustedHeight = (int) (videoHeight / scale / 2.0) * 2;
                            adjustedWidth = (int) (videoWidth / scale / 2.0) * 2;
                        }
                        // Only a changed size counts as an adjustment. With rotation just set to
                        // ROTATION_0, the base size takes the adjusted values unswapped. An
                        // unchanged size leads to returning false.
                        if (adjustedHeight != videoHeight || adjustedWidth != videoWidth) {
                            videoHeight = adjustedHeight;
                            videoWidth = adjustedWidth;
                            currentVideoHeight = adjustedHeight;
                            currentVideoWidth = adjustedWidth;
                            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                                initialVideoHeight = adjustedWidth;
                                initialVideoWidth = adjustedHeight;
                            } else {
                                initialVideoHeight = adjustedHeight;
                                initialVideoWidth = adjustedWidth;
                            }
                            Log.i("TorriNia-M-EncoderVideo", LOG.format("adjustResolution out, mVideoWidth: " + videoWidth
                                    + ", mVideoHeight: " + videoHeight + ", mCurrentVideoWidth: " + currentVideoWidth
                                    + ", mCurrentVideoHeight: " + currentVideoHeight + ", mInitialVideoWidth: "
                                    + initialVideoWidth + ", mInitialVideoHeight: " + initialVideoHeight));
                            isResolutionAdjusted = true;
                        } else {
                            Log.e("TorriNia-M-EncoderVideo",
                                    LOG.format("ERROR : adjustResolution out, but resolution not changed "));
                        }
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException exception) {
                Log.e("TorriNia-M-EncoderVideo",
                        LOG.format("ERROR : adjustResolution Exception : " + exception.toString()));
            }
            if (!isResolutionAdjusted) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : prepareVideoEncoder Exception : " + e.toString()));
                Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                return false;
            } else {
                Log.i("TorriNia-M-EncoderVideo", LOG.format("resolution has been modified, configure again"));
                // An exception from this second configure leaves the method, since it is outside
                // the inner try.
                mediaCodec.configure(createMediaFormat(), null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        }
        return true;
    }

    /**
     * Log encryption time cost
     */
    public final void logEncryptionCost(long lastFrameTime, int frameLength, int encryptionFrameLength, int flag, long frameTime) {
        // The cost runs from lastFrameTime, the uptime in ms of the frame's first slice, so with
        // slicing it also includes the wait for later slices.
        long encryptionCost = SystemClock.uptimeMillis() - lastFrameTime;

        LOG.debug("TorriNia-M-EncoderVideo", "encryption cost " + encryptionCost + " ms, " + "frame length is " + frameLength
                + ", after encryption frame length is " + encryptionFrameLength + ", MediaCodec BufferInfo flags is " + flag
                + ", frame presentationTimeUs is " + frameTime);

        if (encryptionCost > DEVICE_TYPE_OTHERS_VIDEO_ENCRYPTION_COST_TIME_LIMIT) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("NOTICE : encryption cost " + encryptionCost + " ms, " + "length is " + encryptionFrameLength));
        }
    }

    public final void handleOutputFormatChanged(MediaFormat newFormat) {
        if (newFormat == null) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : mediaCodecOutputFormatChanged, but newFormat is null"));
            return;
        }

        MediaFormat mediaFormat = newFormat;
        try {
            Log.i("TorriNia-M-EncoderVideo", LOG.format("onOutputFormatChanged, new MediaFormat : " + mediaFormat.toString()));
            // array() returns the whole backing array, so spsLength is that array's full length. A
            // buffer without an accessible array throws UnsupportedOperationException, which is
            // caught below.
            ByteBuffer buffer = mediaFormat.getByteBuffer("csd-0");
            if (buffer != null) {
                spsData = buffer.array();
                spsLength = spsData.length;
            } else {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : output format changed, but unable to get Sps"));
                spsData = null;
                spsLength = 0;
            }
            // csd-1 is read the same way for PPS. A missing entry clears the old PPS, so the
            // previous parameter set is not prepended.
            buffer = mediaFormat.getByteBuffer("csd-1");
            if (buffer != null) {
                ppsData = buffer.array();
                ppsLength = ppsData.length;
            } else {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : output format changed, but unable to get Pps"));
                ppsData = null;
                ppsLength = 0;
            }
        } catch (ClassCastException | UnsupportedOperationException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : mediaCodecOutputFormatChanged Exception : " + e.toString()));
            Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
        }
    }

    public final boolean processRotationOrDisplayModeChanged(boolean force, int newDisplay) {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("processRotationOrDisplayModeChanged in."));
        boolean isScreenChanged = false;

        // A non-zero mode that differs from displayMode is stored and recomputes the sizes; this
        // is the only case reported as a change, and 0 keeps the current mode. force recomputes
        // with the current mode, so a mode change plus force computes twice.
        if (newDisplay != 0) {
            if (newDisplay != displayMode) {
                displayMode = newDisplay;
                updateDisplayAndVideoResolution(displayMode, rotation);
                isScreenChanged = true;
            }
        }

        if (force) {
            updateDisplayAndVideoResolution(displayMode, rotation);
        }

        Log.i("TorriNia-M-EncoderVideo",
                LOG.format("processRotationOrDisplayModeChanged out, return " + isScreenChanged));
        return isScreenChanged;
    }

    /**
     * requestIdrFrame
     *
     * @return true: success
     *         false : failure
     */
    public boolean requestIdrFrame() {
        if (mediaCodec == null) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : requestIdrFrame with null MediaCodec"));
            return false;
        }

        Log.i("TorriNia-M-EncoderVideo", LOG.format("requestIdrFrame"));

        try {
            // request-sync takes the value 0 and asks the encoder for a sync frame soon, not
            // necessarily the next frame.
            Bundle param = new Bundle();
            param.putInt(REQUEST_SYNC, 0);
            mediaCodec.setParameters(param);
        } catch (IllegalStateException e) {
            Log.e("TorriNia-M-EncoderVideo",
                    LOG.format("ERROR : requestIdrFrame IllegalStateException : " + e.toString()));
            Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
            return false;
        }
        return true;
    }

    public final void restartVideoEncoder(boolean force, int newDisplay, boolean isUpdateDisplayMode) {
        synchronized (lock) {
            try {
                // Device type 7 only makes sure the ServiceStub exists and leaves the codec
                // untouched.
                if (deviceType == 7) {
                    Log.i("TorriNia-M-EncoderVideo", LOG.format("restartVideoEncoder inform RemoteControl"));
                    getPacketizer();
                    Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                    return;
                }

                if (mediaCodec == null || callbackThread == null) {
                    Log.e("TorriNia-M-EncoderVideo",
                            LOG.format("ERROR : restartVideoEncoder, MediaCodec or MsgThread is null !"));
                    Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                    return;
                }

                if (virtualDisplay == null) {
                    Log.e("TorriNia-M-EncoderVideo",
                            LOG.format("ERROR : restartVideoEncoder, resize VirtualDisplay, but it's null !"));
                    Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                    return;
                }

                // Sizes are updated before configure so that createMediaFormat sees the new
                // resolution.
                boolean isScreenChanged = processRotationOrDisplayModeChanged(force, newDisplay);
                Log.i("TorriNia-M-EncoderVideo", LOG.format("restartVideoEncoder in, isScreenChanged " + isScreenChanged));

                // reset returns the codec to its uninitialized state so it can be configured again
                // with the new format.
                mediaCodec.reset();
                mediaCodec.configure(createMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                callbackHandler = new Handler(callbackThread.getLooper());
                mediaCodec.setCallback(codecCallback, callbackHandler);
                // The input surface is created after the callback is set.
                Surface oldSurface = inputSurface;
                // createInputSurface is valid only between configure and start.
                inputSurface = mediaCodec.createInputSurface();
                // The old input surface belonged to the codec before reset. The virtual display
                // has to be pointed at the new one, or it would keep rendering into a dead
                // surface; the old one is then released.
                virtualDisplay.setSurface(inputSurface);
                if (oldSurface != null) {
                    oldSurface.release();
                }

                // The virtual display is resized to the new currentVideo size when forced, when
                // the mode changed or when the caller asks, as onError does.
                if (force || isScreenChanged || isUpdateDisplayMode) {
                    Log.i("TorriNia-M-EncoderVideo", LOG.format("restartVideoEncoder in, resize VirtualDisplay"));
                    virtualDisplay.resize(currentVideoWidth, currentVideoHeight, virtualDisplayDpi);
                    getPacketizer();
                    Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                }

                // start comes after the surface swap and resize. From Q the codec starts
                // suspended, so a playing session is resumed to let frames through again.
                mediaCodec.start();

                if (isPlaying) {
                    Log.i("TorriNia-M-EncoderVideo", LOG.format("restartVideoEncoder, Encoder is Playing"));
                    resumeVideoEncoder();
                }

                Log.i("TorriNia-M-EncoderVideo", LOG.format("restartVideoEncoder out"));
            } catch (IllegalStateException | IllegalArgumentException | MediaCodec.CryptoException e) {
                Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : restartVideoEncoder Exception : " + e.toString()));
                Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
            }
        }
    }

    /**
     * resumeVideoEncoder
     *
     * @return boolean true  success,
     * false failure
     */
    public boolean resumeVideoEncoder() {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("resumeVideoEncoder in"));
        boolean ret = true;

        if (mediaCodec != null) {
            try {
                // Stored in microseconds to match the frame times subtracted from it in
                // encodeToVideoTrack.
                resumeTimeUs = SystemClock.uptimeMillis() * 1000;
                Bundle params = new Bundle();
                params.putInt(DROP_INPUT_FRAMES, 0);
                mediaCodec.setParameters(params);
                startFrameStatisticsTimer();
                statsWindowIndex = 0;
            } catch (IllegalStateException e) {
                Log.e("TorriNia-M-EncoderVideo",
                        LOG.format("ERROR : resumeVideoEncoder IllegalStateException : " + e.toString()));
                Objects.requireNonNull((TorriNiaSession.MediaEventHandler) encoderCallback);
                return false;
            }

            // The first resume does not request an IDR frame.
            boolean result;
            if (isFirstResume) {
                Log.i("TorriNia-M-EncoderVideo", LOG.format("Is First Resume, no need IDRRequest"));
                result = true;
                isFirstResume = false;
            } else {
                result = requestIdrFrame();
            }
            // Device type 7 checks the keyguard. When it is locked, sendLockScreenShowViewMsg is
            // called by reflection on a platform manager; any reflection failure is logged and
            // ignored without changing the result.
            if (deviceType == 7) {
                if (context != null) {
                    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                }

                boolean isLock = false;
                if (keyguardManager != null) {
                    isLock = keyguardManager.isKeyguardLocked();
                }
                if (!isLock) {
                    Log.i("TorriNia-M-EncoderVideo", LOG.format("Screen is not Locked."));
                }
                if (isLock) {
                    try {
                        Object hwPcManager = Class.forName(PCMG_LOCK_SCREEN_MSG_CLASS)
                                .getMethod(PCMG_LOCK_SCREEN_MSG_GET).invoke(null);
                        if (hwPcManager != null) {
                            Class.forName(PCMG_LOCK_SCREEN_MSG_CLASS_IN).getMethod("sendLockScreenShowViewMsg")
                                    .invoke(hwPcManager);
                            LOG.info("TorriNia-M-EncoderVideo", "refreshLockScreenShowViewMsg set ok.");
                        }
                    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                            | IllegalArgumentException | ExceptionInInitializerError | InvocationTargetException e) {
                        Log.i("TorriNia-M-EncoderVideo", LOG.format("refreshLockScreenShowViewMsg no use"));
                    } finally {
                        Log.i("TorriNia-M-EncoderVideo", LOG.format("refreshLockScreenShowViewMsg end"));
                    }
                }
            }

            Log.i("TorriNia-M-EncoderVideo", LOG.format("resumeVideoEncoder out, return " + result));
            // isPlaying follows result, and restartVideoEncoder checks it to decide whether to
            // resume after a restart.
            isPlaying = result;
            ret = result;
        } else {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : resumeVideoEncoder fail , MediaCodec is null"));
            ret = false;
        }

        return ret;
    }

    /**
     * Slicing is on for more than one slice per frame.
     */
    public void setSliceNum(int sliceNum) {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("setSliceNum in, sliceNum is " + sliceNum));
        // Example: 0 or 1 turns slicing off, and 4 turns it on.
        sliceEnabled = sliceNum > 1;
    }

    /**
     * Stops the rotation poller and the statistics timer, then frees the codec, the virtual
     * display, the input surface, the callback threads and the streams.
     */
    public void release() {
        Log.i("TorriNia-M-EncoderVideo", LOG.format("releaseVideoEncoder in"));
        isStarted = false;
        isPlaying = false;
        stopFrameStatisticsTimer();
        // Taken so that an output callback in progress finishes before the codec is stopped; later
        // callbacks see mediaCodec null. A failed stop is logged, and release still runs.
        synchronized (lock) {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (IllegalStateException e) {
                    Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : releaseVideoEncoder IllegalStateException : " + e.toString()));
                }
                mediaCodec.release();
                mediaCodec = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
        // The threads quit after the lock is released; quitSafely lets messages that are already
        // due run first.
        if (callbackThread != null) {
            callbackThread.quitSafely();
            callbackThread = null;
        }
        if (callbackHandlerThread != null) {
            callbackHandlerThread.quitSafely();
            callbackHandlerThread = null;
        }
        closeStreams();
        Log.i("TorriNia-M-EncoderVideo", LOG.format("releaseVideoEncoder out"));
    }

    /*
     * Round the bitrate down to a multiple of 0.5M and clamp it to the allowed range.
     */
    public final int roundBitrate(int oldBitrate) {
        int newBitrate;

        // Integer conversion truncates the quotient. Example: 2,700,000 gives 5, then 2,500,000,
        // which the default range 1M–2M clamps to 2,000,000; 700,000 becomes 500,000 and is raised
        // to minBitrate.
        newBitrate = (int)(oldBitrate / 0.5e6);
        newBitrate = (int)(newBitrate * 0.5e6);

        Log.i("TorriNia-M-EncoderVideo", LOG.format("roundBitrate in, roundBitrate is " + newBitrate));
        if (newBitrate < minBitrate) {
            newBitrate = minBitrate;
        } else {
            newBitrate = newBitrate > maxBitrate ? maxBitrate : newBitrate;
        }
        return newBitrate;
    }

    public final void stopFrameStatisticsTimer()
    {
        LOG.debug("TorriNia-M-EncoderVideo", "stopFrameStatisticsTimer");
        // Both are cancelled and dropped, because a cancelled Timer or TimerTask cannot be
        // scheduled again; the next start creates fresh ones.
        if (null != frameStatsTimer) {
            frameStatsTimer.cancel();
            frameStatsTimer = null;
        }
        if (null != frameStatsTask) {
            frameStatsTask.cancel();
            frameStatsTask = null;
        }
    }

    public final void dumpVideoData(byte[] esFrame) {
        try {
            // Flushed per frame, so the file holds each written frame without waiting for close.
            if (dumpStream != null) {
                dumpStream.write(esFrame);
                dumpStream.flush();
            }

            if (Logger.DEBUG) {
                LOG.debug("TorriNia-M-EncoderVideo", "doVideoDump, num = " + dumpCount);
                if (dumpCount < Integer.MAX_VALUE) {
                    dumpCount = dumpCount + 1;
                } else {
                    LOG.debug("TorriNia-M-EncoderVideo", "doVideoDump reaches the maximum value");
                    dumpCount = 1;
                }
            }
        } catch (IOException e) {
            Log.e("TorriNia-M-EncoderVideo", LOG.format("ERROR : TorriNia Media Dump IOException : " + e.toString()));
        }
    }

    public final byte[] copyFrameData(ByteBuffer encodeData, MediaCodec.BufferInfo bufferInfo,
                                 boolean isLastSlice) {
        // Narrows the buffer to this output's bytes, so the reads below take exactly
        // bufferInfo.size bytes starting at bufferInfo.offset.
        encodeData.position(bufferInfo.offset);
        encodeData.limit(bufferInfo.offset + bufferInfo.size);

        byte[] es;

        if (isKeyFrame) {
            if (needsParameterSets) {
                // Prepend SPS and PPS to the key frame.
                es = new byte[bufferInfo.size + spsLength + ppsLength];

                if (spsLength != 0 && spsData != null) {
                    System.arraycopy(spsData, 0, es, 0, spsLength);
                }
                if (ppsLength != 0 && ppsData != null) {
                    System.arraycopy(ppsData, 0, es, spsLength, ppsLength);
                }
                encodeData.get(es, spsLength + ppsLength, bufferInfo.size);

                needsParameterSets = false;
            } else {
                // Later slices of the same key frame land here. They are copied plainly and
                // isKeyFrame is cleared, so only the first slice reaches the packetizer marked as
                // a key frame.
                isKeyFrame = false;
                es = new byte[bufferInfo.size];
                encodeData.get(es, 0, bufferInfo.size);
            }
            // Once a key frame's final slice is copied, the next key frame prepends parameter sets
            // again.
            if (isLastSlice) {
                needsParameterSets = true;
            }
        } else {
            es = new byte[bufferInfo.size];
            encodeData.get(es, 0, bufferInfo.size);
        }
        return es;
    }

    public final long computePresentationTime(long rawTimeUs, long prevSystemTimeUs, MediaCodec.BufferInfo bufferInfo) {
        long presentationTimeUs = rawTimeUs;
        if (deviceType == 7) {
            // The first type 7 buffer anchors its codec timestamp to elapsed realtime in µs, and
            // later frames keep their spacing from it. Example: an anchor pts of 1,000,000 at
            // elapsed 50,000,000 maps pts 1,033,333 to 50,033,333.
            if (firstFrameTimeUs < 0 && bufferInfo != null) {
                firstFrameTimeUs = bufferInfo.presentationTimeUs;
                firstFrameElapsedUs = SystemClock.elapsedRealtimeNanos() / 1000;
                LOG.debug("TorriNia-M-EncoderVideo", "mFirstFrameTimeUs = " + firstFrameTimeUs
                        + ", mFirstFrameElapsedRealtimeUs = " + firstFrameElapsedUs);
            }
            if (bufferInfo != null) {
                presentationTimeUs = bufferInfo.presentationTimeUs - firstFrameTimeUs + firstFrameElapsedUs;

                LOG.debug("TorriNia-M-EncoderVideo", "presentationOrRtpTimeUs = " + presentationTimeUs);
            }
            return presentationTimeUs;
        }

        // Other device types ignore rawTimeUs and use the frame's uptime in µs.
        return prevSystemTimeUs;
    }

    public final void startDisplayCapture() {
        // Hands the default display to a RotationPoller on the shared worker pool; the poller runs
        // asynchronously and this method returns at once.
        ThreadPoolExecutor threadPoolExecutor = ThreadPoolManager.getInstance().getWorkerPool();

        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display displayForCapture = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        threadPoolExecutor.execute(new RotationPoller(this, displayForCapture));
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the encoder, where onChange
     * runs; each change refreshes hasNavigationBar from the navigation setting.
     */
    public final ContentObserver navigationObserver = new ContentObserver(new Handler(Looper.myLooper())) {
        @Override
        public void onChange(boolean change) {
            LOG.debug("TorriNia-M-EncoderVideo", "NavigationStatusObserver in, onChange called");
            checkNavigationBar();
        }
    };

    /**
     * Works the same way for gesture navigation, which changes state only in display mode 3.
     */
    public final ContentObserver gestureObserver = new ContentObserver(new Handler(Looper.myLooper())) {
        @Override
        public void onChange(boolean change) {
            LOG.debug("TorriNia-M-EncoderVideo", "GestureNavigationStatusObserver in, onChange called");
            checkGestureNavigation();
        }
    };
}
