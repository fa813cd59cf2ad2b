// Stand-in for the phone: screen-casting consent, encoders, sound and display compositor.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import app.torrinia.display.VideoEncoder;

import com.huawei.kassistant.KpApplication;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import pc.SinkPc;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;

import torrinia.session.TorriNiaManager;
import torrinia.session.TorriNiaSession;

/**
 * The phone's screen-capture part: the system's consent screen (its answer carries the projection
 * token, as the system's own dialog does), the encoders (Robolectric's MediaCodec with a stand-in
 * that writes one H.264 NAL or AAC frame per input), the sound (Robolectric's AudioRecord with a
 * tone) and the display compositor that draws the screen into the video encoder's input.
 */
public final class ScreenCapture {
    /** MediaProjectionManager.EXTRA_MEDIA_PROJECTION, which the consent screen's result carries. */
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** The compatibility change behind that rule, enabled from target SDK 34. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * Counts frames across all sessions and is never reset. It sets each frame's second byte
     * (wrapping every 256) and its time stamp.
     */
    private static int frame;

    private ScreenCapture() {
    }

    /** Installs the codecs and the sound source; call before the app starts recording. */
    public static void install() {
        // Android 14 makes apps that target it register a projection callback before capturing; this
        // app targets 28, which the phone exempts.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(),
                Collections.singleton(MEDIA_PROJECTION_REQUIRES_CALLBACK)));
        // The codec list: the encoder's capabilities bound the size the phone offers the sink.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Robolectric's config takes the input and output buffer sizes. A 3-byte drawn frame comes
        // out as 5 + 3 = 8 bytes, well inside 64.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            // An IDR slice: start code, NAL header, then what the screen held.
            out.put(new byte[] {0, 0, 0, 1, 0x65});
            // Copies the whole input, so the output buffer needs the input size plus 5 bytes.
            out.put(in);
        }));
        // The last byte keeps only the low 8 bits of the PCM size: 4096 bytes of sound are written
        // as 0, and 300 as 44.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 8192, (in, out) -> {
            // One raw AAC frame of a few bytes per buffer of PCM.
            out.put(new byte[] {0x21, 0x10, 0x04, 0x60, (byte) in.remaining()});
            // The whole PCM buffer counts as consumed.
            in.position(in.limit());
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // A fixed ramp, not silence: byte i is i * 7 cut to 8 bits, so byte 37 holds 3.
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i * 7);
                }
                // A read blocks until that much sound has played: 48 kHz, stereo, 16 bit.
                try {
                    // 48000 samples × 2 channels × 2 bytes is 192 bytes a ms. A read of 3840 bytes
                    // waits 20 ms, and a read under 192 bytes waits nothing.
                    Thread.sleep(sizeInBytes / 192);
                } catch (InterruptedException e) {
                    // The interrupt is kept for the caller, and the read still reports a full
                    // buffer.
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** For the start command: the compositor draws the screen 30 times a second while projecting. */
    public static void startCompositor() {
        // Each call starts one more thread. It stops only when interrupted, and as a daemon it
        // does not keep the JVM alive.
        Thread compositor = new Thread(() -> {
            while (true) {
                try {
                    drawFrame();
                    // 33 ms between frames is about 30 a second, not counting the drawing time.
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // The encoder went away while drawing: draw again next time.
                }
            }
        }, "Compositor");
        compositor.setDaemon(true);
        compositor.start();
    }

    /**
     * The PC user's projection actions for the start command: pause, play, teardown, latency MS (the
     * PC reports that latency), touch X Y (a tap at that point of the PC's picture), key CODE.
     */
    public static void sink(Phone phone, String[] word) {
        // Only a PC on the cable with a projection sink can be driven.
        SinkPc sink = UsbCable.pc() == null ? null : UsbCable.pc().sink;
        if (sink == null) {
            throw new IllegalStateException("no PC projection");
        }
        switch (word[0]) {
            case "latency":
                sink.reportLatency(Long.parseLong(word[1]), Long.parseLong(word[1]));
                break;
            case "touch":
                sink.touch(0, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                sink.touch(1, Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                break;
            case "key":
                sink.key(3, Integer.parseInt(word[1]));
                sink.key(4, Integer.parseInt(word[1]));
                break;
            default:
                // Every other word goes to the PC upper-cased with an empty argument: "teardown"
                // sends TEARDOWN, and unknown words are sent the same way.
                sink.request(word[0].toUpperCase(java.util.Locale.ENGLISH), "");
                break;
        }
        // Two real seconds let frames flow before the counts are printed.
        run(phone, 2000);
        System.out.println("[pc] video " + sink.videoFrames + " audio " + sink.audioFrames + " frames received");
    }

    /** Lets the app's threads, the PC and the main thread run together for that many real ms. */
    public static void run(Phone phone, long millis) {
        // Wall-clock time. The main thread is settled about every 10 ms until the time is up.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            phone.settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The user's answer on the system's "start recording or casting?" screen. */
    public static void answer(Phone phone, boolean allow) {
        Activity activity = KpApplication.instance.getMainActivity();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Each read consumes a started request. Those with another code are dropped, and only
        // request code 1 is answered.
        while (request != null && request.requestCode != 1) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (request == null) {
            throw new IllegalStateException("no screen capture request");
        }
        // A refusal carries no data, only RESULT_CANCELED.
        Intent data = null;
        if (allow) {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_MEDIA_PROJECTION, token());
            data = new Intent().putExtras(extras);
        }
        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        phone.settle();
    }

    /** The system's projection token: it allows video and any virtual-display flags it is asked for. */
    private static Binder token() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            // The flags asked for come back unchanged, so every flag is allowed.
                            return args[0];
                        case "getTaskId":
                            return -1;
                        default:
                            // Returns true for a boolean method and null otherwise, so a method
                            // returning another primitive needs its own case above.
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        // With the interface attached, the token looked up in the same process yields this proxy
        // directly instead of going through transact.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return binder;
    }

    /**
     * The compositor draws one screen frame into the projecting session's video encoder, as the
     * virtual display's surface would; while the encoder drops input (paused) nothing is drawn.
     * Returns whether a frame went in.
     */
    public static boolean drawFrame() {
        for (TorriNiaSession session : TorriNiaManager.getInstance().sessions.values()) {
            VideoEncoder encoder = session.mediaManager.videoEncoder;
            // Sessions with no encoder, no virtual display or a paused encoder are passed over.
            if (encoder == null || encoder.virtualDisplay == null || !encoder.isPlaying) {
                continue;
            }
            MediaCodec codec = encoder.mediaCodec;
            ShadowMediaCodec shadow = Shadow.extract(codec);
            if (!ReflectionHelpers.<Boolean>getField(shadow, "isAsync")) {
                // A device's codec takes its mode at start(), Robolectric's at configure(); the app
                // sets its callback between the two. Take one input buffer, then run asynchronously.
                codec.dequeueInputBuffer(0);
                // Done once per codec, because the flag stays set afterwards.
                ReflectionHelpers.setField(shadow, "isAsync", true);
            }
            // Only the first ten buffer indices are tried, and the first free one ends the call.
            // Each call therefore sends one frame to one session.
            for (int index = 0; index < 10; index++) {
                try {
                    ByteBuffer input = codec.getInputBuffer(index);
                    if (input == null) {
                        continue;
                    }
                    input.clear();
                    input.put(new byte[] {(byte) 0x88, (byte) (++frame), 0x42});
                    // Length 3 matches the bytes just put. The time stamp is frame × 33333 µs, so
                    // frame 3 is at 99999 µs, about 30 frames a second.
                    codec.queueInputBuffer(index, 0, 3, frame * 33333L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    return true;
                } catch (IllegalStateException e) {
                    // Held by the codec: try the next one.
                }
            }
        }
        // No session is encoding, or all ten buffers were held.
        return false;
    }
}
