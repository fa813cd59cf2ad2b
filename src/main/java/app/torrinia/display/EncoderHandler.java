/*
 * Turns numbered messages on the given looper into encoder restarts, passing arg1 through to
 * restartVideoEncoder and, for the resolution message, taking the new multi-window mode from arg2.
 * The rotation poller posts code 0 after removing any pending code 0, so only the newest rotation
 * request waits in the queue. Codes 0 and 1 are dropped while multiWindowMode is 1, code 2 always
 * restarts, and unknown codes are only logged.
 */
package app.torrinia.display;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.log.LogUtil;

public class EncoderHandler extends Handler {
    /**
     * The poller thread also writes this encoder's rotation fields, while this handler changes
     * multiWindowMode and rotation on the looper's thread.
     */
    public final VideoEncoder encoder;

    public EncoderHandler(VideoEncoder encoder, Looper looper) {
        super(looper);
        this.encoder = encoder;
    }

    @Override
    public void handleMessage(Message message) {
        LogUtil.appendAndLogInfo(LogUtil.newBuilder("handle message: ."), message.what, VideoEncoder.LOG, "TorriNia-M-EncoderVideo");
        VideoEncoder videoEncoder = encoder;
        int arg1 = message.arg1;
        int arg2 = message.arg2;
        switch (message.what) {
            case 0:
                // While multiWindowMode is 1, rotation and what=1 requests are ignored and only
                // logged after the switch.
                if (videoEncoder.multiWindowMode != 1) {
                    videoEncoder.restartVideoEncoder(true, arg1, false);
                    return;
                }
                break;
            case 1:
                if (videoEncoder.multiWindowMode != 1) {
                    videoEncoder.restartVideoEncoder(false, arg1, false);
                    return;
                }
                break;
            case 2:
                videoEncoder.restartVideoEncoder(false, arg1, false);
                return;
            case VideoEncoder.MSG_UPDATE_RESOLUTION:
                // Leaving the mode where multiWindowMode is 1 rereads the secondary screen width and
                // resets rotation to 0 before the restart.
                if (videoEncoder.multiWindowMode == 1 && arg2 == 0) {
                    Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("multiWindowMode change, from ON to OFF, mDisplayMode = " + videoEncoder.displayMode));
                    videoEncoder.readSecondaryScreenWidth();
                    Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("getCurrentRotation in"));
                    videoEncoder.rotation = 0;
                }
                // The mode is stored before the restart so restartVideoEncoder sees it; for
                // example arg2=1 arriving while the mode is 0 skips the reset above and only
                // records the mode.
                videoEncoder.multiWindowMode = arg2;
                videoEncoder.restartVideoEncoder(false, arg1, true);
                return;
            default:
                VideoEncoder.LOG.logError("TorriNia-M-EncoderVideo", "unsupported msg type.");
                return;
        }
        // Reached only by codes 0 and 1 when they were ignored.
        LogUtil.appendAndLogInfo(new StringBuilder().append("handle message: ").append(message.what).append(", but mMultiWindowMode is "),
                videoEncoder.multiWindowMode, VideoEncoder.LOG, "TorriNia-M-EncoderVideo");
    }
}
