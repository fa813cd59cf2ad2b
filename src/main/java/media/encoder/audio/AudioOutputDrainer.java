package media.encoder.audio;

import android.media.MediaCodec;
import android.os.Process;
import android.util.Log;

import app.log.LogUtil;

/**
 * Drains encoded AAC frames from the codec on its own thread until the encoder stops running or
 * the codec reference is cleared.
 */
public final class AudioOutputDrainer implements Runnable {
    public final AudioEncoder encoder;

    @Override
    public final void run() {
        try {
            Process.setThreadPriority(-14);
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.logError(e, LogUtil.newBuilder("ERROR : setThreadPriority Exception : "), AudioEncoder.log, AudioEncoder.TAG);
        }
        Log.e(AudioEncoder.TAG, AudioEncoder.log.format("dequeueOutputFrame in"));
        while (this.encoder.running && this.encoder.mediaCodec != null) {
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Waits at most 5 ms so the loop re-checks the running flag often; negative
                // results other than -2 are timeouts or buffer changes and are only logged.
                int nextOutputIndex = this.encoder.mediaCodec.dequeueOutputBuffer(bufferInfo, 5000L);
                if (nextOutputIndex >= 0) {
                    this.encoder.onOutputBufferAvailable(nextOutputIndex, bufferInfo);
                } else if (nextOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    this.encoder.onOutputFormatChanged(this.encoder.mediaCodec.getOutputFormat());
                } else {
                    AudioEncoder.log.debug(AudioEncoder.TAG, "Notice : unable to dequeueOutputBuffer");
                }
            } catch (IllegalStateException | MediaCodec.CryptoException e2) {
                LogUtil.logError(e2, LogUtil.newBuilder("ERROR : dequeueOutputFrame MediaCodec Exception : "), AudioEncoder.log, AudioEncoder.TAG);
            }
        }
        Log.e(AudioEncoder.TAG, AudioEncoder.log.format("dequeueOutputFrame out"));
    }

    public AudioOutputDrainer(AudioEncoder encoder) {
        this.encoder = encoder;
    }
}
