package media.encoder.audio;

import android.media.MediaCodec;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import app.log.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads PCM from the AudioRecord, assigns each chunk a presentation time and queues it to the
 * codec, skipping all-zero chunks after a long silence.
 */
public final class AudioInputFeeder implements Runnable {
    public final AudioEncoder encoder;

    @Override
    public final void run() {
        try {
            Process.setThreadPriority(-14);
        } catch (IllegalArgumentException | SecurityException e) {
            LogUtil.logError(e, LogUtil.newBuilder("ERROR : setThreadPriority Exception : "), AudioEncoder.log, AudioEncoder.TAG);
        }
        Log.e(AudioEncoder.TAG, AudioEncoder.log.format("queueInputFrame in"));
        while (this.encoder.running && this.encoder.mediaCodec != null) {
            // Reads up to minBufferSize bytes, so the buffer is never overrun.
            int readLen = this.encoder.audioRecord.read(this.encoder.pcmBuffer, 0, this.encoder.minBufferSize);
            if (readLen <= 0) {
                LogUtil.logErrorValue("ERROR : AudioRecord read returns : ", readLen, AudioEncoder.log, AudioEncoder.TAG);
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException | IllegalArgumentException e2) {
                    LogUtil.logError(e2, LogUtil.newBuilder("ERROR : queueInputFrame sleep Exception : "), AudioEncoder.log, AudioEncoder.TAG);
                }
                continue;
            }
            byte[] pcm = this.encoder.pcmBuffer;
            if (pcm != null && pcm.length > 0) {
                if (this.encoder.silenceFillCount > 0) {
                    // After a stop, the first few chunks on the next run are forced to zero,
                    // because the loop's exit sets silenceFillCount to 5.
                    Arrays.fill(pcm, (byte) 0);
                    this.encoder.silenceFillCount--;
                }
                // Duration of the read PCM data: 48 kHz, 16-bit stereo (4 bytes per sample frame)
                long audioTimeUs = readLen * 1000000L / 48000L / 4L;
                long nextUs = this.encoder.nextAudioTimeUs;
                // On the first chunk the timestamp is backdated by its own duration from now, so
                // the chunk ends at the current time; it is never allowed to go negative.
                if (nextUs < 0) {
                    long nowUs = SystemClock.elapsedRealtimeNanos() / 1000;
                    this.encoder.nextAudioTimeUs = nowUs;
                    if (nowUs >= audioTimeUs) {
                        this.encoder.nextAudioTimeUs = nowUs - audioTimeUs;
                    }
                } else {
                    this.encoder.nextAudioTimeUs = nextUs + audioTimeUs;
                }
                boolean silenceAudio = true;
                // Scans the whole buffer, not just readLen bytes, so stale bytes past a short read
                // count too.
                for (byte sample : this.encoder.pcmBuffer) {
                    if (sample != 0) {
                        silenceAudio = false;
                        break;
                    }
                }
                // Once in silent mode, all-zero frames are not queued to the codec
                boolean queueFrame = true;
                if (silenceAudio) {
                    if (this.encoder.silentMode) {
                        queueFrame = false;
                    } else {
                        long nowUs2 = SystemClock.elapsedRealtimeNanos() / 1000;
                        if (this.encoder.silenceStartUs < 0) {
                            this.encoder.silenceStartUs = nowUs2;
                        }
                        // Silent mode starts only after more than 30 s of continuous all-zero
                        // chunks; before that silent chunks are still queued.
                        if (nowUs2 - this.encoder.silenceStartUs > 30000000L) {
                            this.encoder.silentMode = true;
                            Log.e(AudioEncoder.TAG, AudioEncoder.log.format("audio in silent mode now"));
                        }
                    }
                } else {
                    if (this.encoder.silentMode) {
                        Log.e(AudioEncoder.TAG, AudioEncoder.log.format("audio no longer in silent mode"));
                        this.encoder.silentMode = false;
                        // Leaving silent mode restarts the timeline from now, because chunks
                        // skipped while silent never advanced nextAudioTimeUs.
                        this.encoder.nextAudioTimeUs = SystemClock.elapsedRealtimeNanos() / 1000;
                        this.encoder.nextAudioTimeUs -= audioTimeUs;
                    }
                    this.encoder.silenceStartUs = -1L;
                }
                if (queueFrame) {
                    try {
                        int nextInputIndex = this.encoder.mediaCodec.dequeueInputBuffer(5000L);
                        if (nextInputIndex < 0) {
                            AudioEncoder.log.debug(AudioEncoder.TAG, "Notice : unable to dequeueInputBuffer");
                        } else {
                            ByteBuffer inputBuffer = this.encoder.mediaCodec.getInputBuffer(nextInputIndex);
                            if (inputBuffer == null) {
                                Log.e(AudioEncoder.TAG, AudioEncoder.log.format("ERROR : queueInputFrame, inputBuffer is null"));
                                // An empty buffer is queued so the dequeued index goes back to the
                                // codec.
                                this.encoder.mediaCodec.queueInputBuffer(nextInputIndex, 0, 0, 0L, 0);
                            } else {
                                byte[] frame = this.encoder.pcmBuffer;
                                // Copies only the readLen bytes just read, matching the duration
                                // the timestamp advanced by.
                                inputBuffer.put(frame, 0, readLen);
                                AudioEncoder.log.debug(AudioEncoder.TAG, "queueInputBuffer before, index : " + nextInputIndex + ", Acts : " + this.encoder.nextAudioTimeUs + ", Audio Frame Length is " + readLen);
                                this.encoder.mediaCodec.queueInputBuffer(nextInputIndex, 0, readLen, this.encoder.nextAudioTimeUs, 0);
                            }
                        }
                    } catch (IllegalStateException | MediaCodec.CryptoException e3) {
                        LogUtil.logError(e3, LogUtil.newBuilder("ERROR : queueInputFrame Exception : "), AudioEncoder.log, AudioEncoder.TAG);
                        // A codec error ends the feeder loop, while the drainer keeps running
                        // until the encoder stops.
                        break;
                    }
                }
            }
        }
        this.encoder.silenceFillCount = 5;
        Log.e(AudioEncoder.TAG, AudioEncoder.log.format("queueInputFrame out"));
    }

    public AudioInputFeeder(AudioEncoder encoder) {
        this.encoder = encoder;
    }
}
