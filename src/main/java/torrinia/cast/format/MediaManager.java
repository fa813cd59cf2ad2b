/*
 * Runs the sending side of a cast session. It holds the video and audio encoders, their senders
 * and packet queues, and a bitrate/fps manager, and it turns per-track sender events into calls on
 * a MediaEventListener. trackStates holds the connection state of each track, and the sender
 * callback reads and updates it. In audio mode (device type 7), onMediaConnected fires only after
 * every recorded track is marked true. The inner BitrateFpsListener applies rate, delta,
 * temperature and slice requests to whichever video encoder is current. stop releases the video,
 * sender, queue, audio and bitrate parts in that order, then zeroes the session key, and returns
 * false if any expected part was absent.
 */
package torrinia.cast.format;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.log.AppLog;
import app.log.LogUtil;
import media.bitrate.control.BitrateController;
import media.bitrate.control.BitrateFpsManager;
import media.bitrate.control.PacketQueue;
import media.bitrate.control.SenderQueue;
import media.encoder.audio.AudioEncoder;
import app.torrinia.display.VideoEncoder;
import app.torrinia.sender.TorriNiaSender;
import app.torrinia.sender.SenderManager;
import app.log2.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaManager {
    /**
     * These switches are read once, when the class loads, and default to false.
     * handleCustomNegotiationParams offers an option to the sink only when its switch is set.
     */
    public static final boolean DEBUG_USE_H265 = AppLog.getBoolean("IS_DEBUG_TORRINIA_USE_H265", false);
    public static final boolean DEFAULT_VIDEO_SLICE = AppLog.getBoolean("IS_DEBUG_TORRINIA_USE_SLICE", false);
    public static final boolean DEBUG_PAD_FPS_OPTIMIZATION = AppLog.getBoolean("IS_DEBUG_PAD_FPS_OPTIMIZATION", false);
    public static final Logger log = Logger.getInstance();
    private static final String TAG = "TorriNia-M-MediaManager";
    public BitrateFpsManager bitrateFpsManager = null;
    public MediaEventListener callback = null;
    public PacketQueue senderQueue = null;
    public AudioEncoder audioEncoder = null;
    public VideoEncoder videoEncoder = null;
    /**
     * Maps per-track server events onto the listener. Pending and error events ignore the track
     * id, so a single failing track is enough to report onConnectedFail.
     */
    public final TorriNiaSender.SenderCallback senderListener = new TorriNiaSender.SenderCallback() {
        @Override
        public void onServerConnected(int trackId) {
            LogUtil.logInfoValue("onServerConnected trackId = ", trackId, MediaManager.log, MediaManager.TAG);
            // Only track ids already keyed in trackStates are marked connected. An unknown id
            // leaves the map unchanged but still reaches the check below, so outside audio mode
            // any connected event reports onMediaConnected.
            if (MediaManager.this.trackStates.get(Integer.valueOf(trackId)) != null) {
                MediaManager.this.trackStates.put(Integer.valueOf(trackId), true);
            }
            if (MediaManager.this.isAudioSupported(MediaManager.this.deviceType)) {
                // With audio, report the connection only once every track is connected
                int i = 1;
                Iterator<Map.Entry<Integer, Boolean>> it = MediaManager.this.trackStates.entrySet().iterator();
                while (it.hasNext()) {
                    if (it.next().getValue().booleanValue()) {
                        i = 1 * i;
                    } else {
                        i = 0;
                    }
                }
                if (MediaManager.this.callback == null || i == 0) {
                    return;
                }
            } else if (MediaManager.this.callback == null) {
                return;
            }
            // This point is reached only with a non-null callback and, in audio mode, with every
            // recorded track true.
            MediaManager.this.callback.onMediaConnected();
        }

        @Override
        public void onServerPending(int trackId) {
            if (MediaManager.this.callback != null) {
                MediaManager.this.callback.onConnectedPending();
            }
        }

        @Override
        public void onServerError(int trackId) {
            LogUtil.logErrorValue("onServerError trackId = ", trackId, MediaManager.log, MediaManager.TAG);
            if (MediaManager.this.callback != null) {
                MediaManager.this.callback.onConnectedFail();
            }
        }
    };
    public TorriNiaSender videoSender = null;
    public TorriNiaSender audioSender = null;
    public PacketQueue audioSenderQueue = null;
    public SenderManager senderManager = null;
    public String deviceName;
    /**
     * Owned by this manager until stop, which zeroes the bytes in place.
     */
    public byte[] sessionKey;
    public int sourceWidth;
    public int sourceHeight;
    public int state = 0;
    /**
     * Keys are track ids and values are their connected flags. A concurrent sorted map lets the
     * sender callbacks write and iterate it without outside locking, though an iteration may miss
     * an update made during it.
     */
    public final ConcurrentSkipListMap<Integer, Boolean> trackStates = new ConcurrentSkipListMap<>();
    public int startCount = 0;
    public Context context;
    /**
     * Passed to isAudioSupported; this decides whether stop handles the audio parts and whether
     * connection waits for all tracks.
     */
    public int deviceType;
    /**
     * Negotiated formats; setSliceNum applies only while splice or advance slicing is enabled
     * here.
     */
    public CastMediaFormats castMediaFormats = null;
    public int encryptMode;
    public int subtype;
    public int videoEncoderIndex = 0;
    public int audioEncoderIndex = 0;

    /**
     * A null context is only logged, and the field stays null. The listener is stored even when it
     * is null, and every callback path checks for that.
     */
    public MediaManager(Context context, MediaEventListener actor) {
        Logger logger = log;
        Log.i(TAG, logger.format("MediaManager Constructor in"));
        if (context != null) {
            this.context = context;
        } else {
            Log.e(TAG, logger.format("ERROR : MediaManager Constructor in, context is null"));
        }
        this.callback = actor;
        Log.i(TAG, logger.format("MediaManager Constructor out"));
    }

    /**
     * Returns 0 without an encoder. A rate change then computes 0 as well and skips the update.
     */
    public final int getCurrVideoBitrate() {
        VideoEncoder videoEncoder = this.videoEncoder;
        if (videoEncoder != null) {
            return videoEncoder.currentBitrate;
        }
        return 0;
    }

    /**
     * Divides by one million and rounds to one decimal in the English locale, so the separator is
     * always a dot. For example, 2,560,000 becomes "2.6Mbps".
     */
    public static String formatBitrate(int bitrate) {
        Double valueOf = Double.valueOf(Integer.valueOf(bitrate).doubleValue() / 1000000.0d);
        String format = String.format(Locale.ENGLISH, "%.1f", valueOf);
        return format + "Mbps";
    }

    // Only mode 7 streams an audio track besides the video
    public final boolean isAudioSupported(int mode) {
        return mode == 7;
    }

    /**
     * All three keys must be present and be integers. Otherwise getInt throws a JSONException,
     * which is logged, and the encoder is left unchanged.
     */
    public void resizeSourceDisplay(JSONObject jSONObject) {
        Logger logger = log;
        Log.i(TAG, logger.format("resizeSourceDisplay in"));
        if (jSONObject == null) {
            Log.e(TAG, logger.format("ERROR : resizeSourceDisplay in, but param is illegal"));
            return;
        }
        try {
            int multiWindowMode = jSONObject.getInt("MultiWindowMode");
            int displayHeight = jSONObject.getInt("DisplayHeight");
            int displayWidth = jSONObject.getInt("DisplayWidth");
            Log.i(TAG, logger.format("resizeSourceDisplay multiWindowMode: " + multiWindowMode + ", displayHeight: " + displayHeight + ", displayWidth: " + displayWidth));
            VideoEncoder videoEncoder = this.videoEncoder;
            if (videoEncoder != null) {
                // The order is width, height, then mode, which differs from the order the keys are
                // read in.
                videoEncoder.setResolution(displayWidth, displayHeight, multiWindowMode);
            } else {
                Log.e(TAG, logger.format("ERROR : resizeSourceDisplay in, but VideoEncoder is null"));
            }
        } catch (JSONException e2) {
            StringBuilder builder = LogUtil.newBuilder("ERROR : resizeSourceDisplay, JSONException : ");
            builder.append(e2.toString());
            Log.e(TAG, log.format(builder.toString()));
        }
    }

    /**
     * Answers the sink's media capability JSON with the options this side turns on, as the JSON
     * that CastMediaFormats reads: an option is on only when its debug switch is set and the sink
     * supports it.
     */
    public String handleCustomNegotiationParams(String mediaCapability, int deviceType) {
        Log.i(TAG, log.format("handleCustomNegotiationParams in, deviceType " + deviceType + ", mediaCapability " + mediaCapability));
        JSONObject result = new JSONObject();
        try {
            // A null or empty capability string becomes an empty object, so every optBoolean falls
            // back to false. Malformed JSON throws before any put, so "{}" is returned.
            JSONObject sinkCapability = TextUtils.isEmpty(mediaCapability) ? new JSONObject() : new JSONObject(mediaCapability);
            // Each result flag is the switch AND the sink flag. With the switch true and
            // {"h265_supported":true}, the result is true; if either is false, the result is
            // false.
            result.put("h265_supported", DEBUG_USE_H265 && sinkCapability.optBoolean("h265_supported", false));
            // Both slice options depend on the one DEFAULT_VIDEO_SLICE switch.
            result.put("slice_num_splice", DEFAULT_VIDEO_SLICE && sinkCapability.optBoolean("slice_num_splice", false));
            result.put("slice_num_advance", DEFAULT_VIDEO_SLICE && sinkCapability.optBoolean("slice_num_advance", false));
            result.put("pad_fps_optimization", DEBUG_PAD_FPS_OPTIMIZATION && sinkCapability.optBoolean("pad_fps_optimization", false));
        } catch (JSONException e) {
            Log.e(TAG, log.format("ERROR : handleCustomNegotiationParams, JSONException : " + e.toString()));
        }
        return result.toString();
    }

    /**
     * Nulls each field it releases, so a second call finds them missing, logs an error for each,
     * and returns false.
     */
    public boolean stop() {
        Logger logger = log;
        Log.i(TAG, logger.format("stop in"));
        boolean result = true;
        boolean videoStopped;
        VideoEncoder videoEncoder = this.videoEncoder;
        if (videoEncoder != null) {
            videoEncoder.release();
            this.videoEncoder = null;
            videoStopped = true;
        } else {
            Log.e(TAG, logger.format("ERROR : stop in, TorriNiaVideoEncoder is null"));
            videoStopped = false;
        }
        SenderManager senderManager = this.senderManager;
        // Without a SenderManager, the video sender is stopped directly. With one, the sender is
        // left alone, and the manager is halted by clearing its running flag and deactivating each
        // non-null channel.
        if (senderManager == null) {
            TorriNiaSender torriNiaSender = this.videoSender;
            if (torriNiaSender != null) {
                torriNiaSender.stopSend();
                this.videoSender = null;
            } else {
                Log.e(TAG, log.format("ERROR : stop in, TorriNiaSender is null"));
                videoStopped = false;
            }
        } else {
            senderManager.running = false;
            for (SenderManager.ClientChannel clientChannel : senderManager.channels) {
                if (clientChannel != null) {
                    clientChannel.active = false;
                }
            }
        }
        PacketQueue packetQueue = this.senderQueue;
        if (packetQueue != null) {
            ((SenderQueue) packetQueue).stop();
            this.senderQueue = null;
        } else {
            Log.e(TAG, log.format("ERROR : stop in, TorriNiaSenderQueue is null"));
            videoStopped = false;
        }
        boolean audioStopped;
        // Outside audio mode, no audio parts are expected, so audio counts as stopped.
        if (!isAudioSupported(this.deviceType)) {
            audioStopped = true;
        } else {
            AudioEncoder audioEncoder = this.audioEncoder;
            if (audioEncoder != null) {
                audioEncoder.release();
                this.audioEncoder = null;
                audioStopped = true;
            } else {
                Log.e(TAG, log.format("ERROR : stop in, TorriNiaAudioEncoder is null"));
                audioStopped = false;
            }
            // As on the video side, the audio sender is stopped directly only when no
            // SenderManager is in use.
            if (this.senderManager == null) {
                TorriNiaSender audioTorriNiaSender = this.audioSender;
                if (audioTorriNiaSender != null) {
                    audioTorriNiaSender.stopSend();
                    this.audioSender = null;
                } else {
                    Log.e(TAG, log.format("ERROR : stop in, mAudioTorriNiaSender is null"));
                    audioStopped = false;
                }
            }
            PacketQueue audioPacketQueue = this.audioSenderQueue;
            if (audioPacketQueue != null) {
                ((SenderQueue) audioPacketQueue).stop();
                this.audioSenderQueue = null;
            } else {
                Log.e(TAG, log.format("ERROR : stop in, mAudioSenderQueue is null"));
                audioStopped = false;
            }
        }
        // A missing video or audio part turns the result false, but teardown still continues with
        // the bitrate manager and the key.
        if (!audioStopped || !videoStopped) {
            result = false;
        }
        // A missing bitrate manager fails the result on its own, even when video and audio stopped
        // cleanly.
        BitrateFpsManager bitrateFpsManager = this.bitrateFpsManager;
        if (bitrateFpsManager != null) {
            bitrateFpsManager.stop();
            this.bitrateFpsManager = null;
        } else {
            Log.e(TAG, log.format("ERROR : stop in, BitrateFpsManager is null"));
            result = false;
        }
        byte[] bArr = this.sessionKey;
        if (bArr != null) {
            // Overwrite the session key with zeros
            System.arraycopy(new byte[bArr.length], 0, bArr, 0, bArr.length);
            log.debug(TAG, "when stop mediaManager, set session key null");
        }
        LogUtil.logInfoFlag("stop out, return ", result, log, TAG);
        return result;
    }

    /**
     * Returns the encoder's own answer. It returns false and logs when there is no encoder.
     */
    public boolean updateVideoBitrate(int bitrate) {
        VideoEncoder videoEncoder = this.videoEncoder;
        if (videoEncoder != null) {
            return videoEncoder.updateBitrate(bitrate);
        }
        Log.e(TAG, log.format("ERROR : updateVideoBitrate in, TorriNiaVideoEncoder is null"));
        return false;
    }

    /**
     * Reads MediaManager fields at each call, so requests act on the encoder that is live at that
     * moment. No bitrate reaches an encoder while videoEncoder is null.
     */
    public class BitrateFpsListener implements BitrateController {
        public BitrateFpsListener() {
        }

        @Override
        public void changeBitrateByRate(String reason, int event, double rate) {
            int currVideoBitrate = MediaManager.this.getCurrVideoBitrate();
            // The cast truncates toward zero. For example, 4,000,000 × 0.85 is 3,400,000, and
            // 1,000,001 × 0.5 is 500,000.
            int newBitrate = (int) (currVideoBitrate * rate);
            Log.i(MediaManager.TAG, MediaManager.log.format("changeBitrateByRate called by BitrateFpsManager, reason is " + reason + ", event is " + event + ", rate is " + rate + ", BitRate from " + MediaManager.formatBitrate(currVideoBitrate) + ", to " + MediaManager.formatBitrate(newBitrate)));
            // An unchanged value is not sent, such as with a rate of 1.0 or a current bitrate of
            // 0.
            if (currVideoBitrate != newBitrate) {
                MediaManager.this.updateVideoBitrate(newBitrate);
            }
        }

        @Override
        public void changeBitrateByDelta(String reason, int event, int delta) {
            int currVideoBitrate = MediaManager.this.getCurrVideoBitrate();
            // The increase stops at the encoder's maximum, which would reject a larger value.
            int newBitrate = currVideoBitrate + delta;
            // Example: with a maximum of 8,000,000, a current bitrate of 7,500,000 and a delta of
            // 1,000,000, the sum of 8,500,000 is cut to 8,000,000.
            if (MediaManager.this.videoEncoder != null && newBitrate > MediaManager.this.videoEncoder.maxBitrate) {
                newBitrate = MediaManager.this.videoEncoder.maxBitrate;
            }
            Log.i(MediaManager.TAG, MediaManager.log.format("changeBitrateByDelta called by BitrateFpsManager, reason is " + reason + ", event is " + event + ", BitRate from " + MediaManager.formatBitrate(currVideoBitrate) + ", to " + MediaManager.formatBitrate(newBitrate)));
            // Skipped when the clamp leaves the bitrate where it was, as when it already sits at
            // the maximum.
            if (currVideoBitrate != newBitrate) {
                MediaManager.this.updateVideoBitrate(newBitrate);
            }
        }

        @Override
        public void setBitrateByTemperature(String reason, boolean isHighTemperature) {
            Log.i(MediaManager.TAG, MediaManager.log.format("setBitrateByTemperature called by BitrateFpsManager, reason is " + reason + ", isHighTemperature is " + isHighTemperature));
            // A hot device drops to the encoder's minimum bitrate; the queue events raise it again.
            if (isHighTemperature && MediaManager.this.videoEncoder != null) {
                MediaManager.this.updateVideoBitrate(MediaManager.this.videoEncoder.minBitrate);
            }
        }

        @Override
        public void setSliceNum(String reason, int event, int sliceNum) {
            Log.i(MediaManager.TAG, MediaManager.log.format("setSliceNum called by BitrateFpsManager, reason is " + reason + ", sliceNum is " + sliceNum));
            // sliceNum is passed through as given, and only while an encoder and negotiated
            // formats exist and at least one slice option was negotiated.
            if (MediaManager.this.videoEncoder != null && MediaManager.this.castMediaFormats != null && (MediaManager.this.castMediaFormats.sliceNumSplice || MediaManager.this.castMediaFormats.sliceNumAdvance)) {
                MediaManager.this.videoEncoder.setSliceNum(sliceNum);
            }
        }

        @Override
        public void setFps(String reason, int eventType, int newFps) {
            Log.i(MediaManager.TAG, MediaManager.log.format("setFps called by BitrateFpsManager, reason is " + reason + ", eventType is : " + eventType + ", newFps is " + newFps));
        }
    }
}
