package torrinia.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.media.MediaCodec;
import android.os.SystemClock;

import app.torrinia.display.VideoEncoder;
import app.usb.aoa.UsbConnectManager;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

import host.Phone;
import host.ScreenCapture;
import host.UsbCable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import pc.SinkPc;
import pc.UsbPc;

@RunWith(RobolectricTestRunner.class)
public class TorriNiaSessionTest {
    /**
     * Disconnects after each test, so link and session threads do not run into the next one.
     */
    @After
    public void unplug() {
        UsbConnectManager.getInstance().disconnect();
    }

    /** Plugs the PC in and types its PIN: the PC then asks to cast and the phone shows the consent screen. */
    public static UsbPc connect(Phone phone) throws InterruptedException {
        UsbPc pc = UsbCable.plug(phone, UsbPc.VERSION);
        phone.click("dialog_positive");
        UsbCable.waitFor(phone, () -> phone.current() instanceof PinCodeActivity);
        phone.keys("pin_code_input", pc.pin);
        until(phone, pc::isAuthenticated);
        until(phone, () -> UsbCable.captureAsked(phone));
        // Installed only once consent was asked, before the answer is given.
        ScreenCapture.install();
        return pc;
    }

    /** Lets the screen be drawn and the app's threads run until done, for at most 20 s. */
    public static void until(Phone phone, BooleanSupplier done) throws InterruptedException {
        // Draws a screen frame each turn, so the encoder has input while waiting, for up to 20 s
        // real time.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ScreenCapture.drawFrame();
            Thread.sleep(10);
            phone.settle();
        }
        // Fails the test when the wait ran out.
        assertTrue(done.getAsBoolean());
    }

    static VideoEncoder encoder() {
        // The first session's encoder; with no session, next() throws NoSuchElementException.
        return TorriNiaManager.getInstance().sessions.values().iterator().next().mediaManager.videoEncoder;
    }

    /** The app's threads that send a channel's frames to the PC. */
    static long sendThreads() {
        // Counted by a FrameSendRunnable anywhere on a thread's stack.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().endsWith("FrameSendRunnable"))).count();
    }

    /** One slice of a frame out of the encoder: a start code, then the byte b. */
    static byte[] slice(int length, int b, long timeUs, int flags) {
        byte[] slice = new byte[length];
        Arrays.fill(slice, (byte) b);
        // The first four bytes become the start code, so length must be at least 4; slice(20,
        // 0x42, ...) is 0 0 0 1 followed by 16 bytes of 0x42.
        System.arraycopy(new byte[] {0, 0, 0, 1}, 0, slice, 0, 4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0 and the whole array as the slice's size.
        info.set(0, length, timeUs, flags);
        encoder().encodeToVideoTrack(ByteBuffer.wrap(slice), info);
        return slice;
    }

    @Test
    public void consentProjectsScreenAndSoundToThePc() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        UsbPc pc = connect(phone);
        ScreenCapture.answer(phone, true);
        Service service = phone.service(MediaRecordService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        SinkPc sink = pc.sink;
        until(phone, () -> sink.videoFrames.get() >= 2 && sink.audioFrames.get() >= 2);
        // negotiated at the sink's size, SETUP answered with the phone's ports, the PC's PLAY taken
        assertTrue(sink.negotiated, sink.negotiated.contains("width 1920;height 1080"));
        // matches needs the whole string to fit, so the transport must end with the three ports.
        assertTrue(sink.transport, sink.transport.matches(".*rtcp_port=\\d+;server_port=\\d+;remotectl_port=\\d+"));
        assertTrue(sink.phoneAnswers.containsAll(Arrays.asList("OPTIONS 200", "SETUP 200", "PLAY 200")));
        // decrypted, the video is the encoder's output: the start code and the screen's bytes
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88}, Arrays.copyOf(sink.lastVideo, 6));
        assertEquals(0, sink.badPackets.get());
        assertTrue(UsbConnectManager.getInstance().projecting);

        // the PC pauses: the encoder drops the screen and the sound stops
        sink.request("PAUSE", "");
        until(phone, () -> !encoder().isPlaying);
        // a frame in slices: the large first goes alone, the small second waits and goes with the
        // last; the frame time stays in milliseconds for each slice of the frame
        encoder().setSliceNum(2);
        slice(1500, 0x41, 1, MediaCodec.BUFFER_FLAG_PARTIAL_FRAME);
        // Padded to 40, so the third slice fills bytes 20 to 39: the two small slices as the PC
        // should receive them together.
        byte[] joined = Arrays.copyOf(slice(20, 0x42, 1, MediaCodec.BUFFER_FLAG_PARTIAL_FRAME), 40);
        System.arraycopy(slice(20, 0x43, 1, 0), 0, joined, 20, 20);
        until(phone, () -> Arrays.equals(joined, sink.lastVideo));
        // The frame time is in uptime milliseconds, so it cannot be ahead of the clock.
        assertTrue(encoder().lastFrameTimeMs <= SystemClock.uptimeMillis());
        encoder().setSliceNum(1);
        // the PC reports 150 ms latency: the bitrate drops to 60 % (while frames flow, an empty send queue
        // raises it again)
        int bitrate = encoder().currentBitrate;
        sink.reportLatency(150, 200);
        // For example 4000000 drops to 2400000; the int cast truncates any fraction.
        until(phone, () -> encoder().currentBitrate == (int) (bitrate * 0.6));
        // PLAY resumes both
        int audio = sink.audioFrames.get();
        int video = sink.videoFrames.get();
        sink.request("PLAY", "");
        until(phone, () -> sink.videoFrames.get() > video && sink.audioFrames.get() > audio);
        // still one send thread for each of the two channels
        assertEquals(2, sendThreads());

        // the PC tears down: the session ends
        sink.request("TEARDOWN", "");
        until(phone, () -> !UsbConnectManager.getInstance().projecting);
    }

    @Test
    public void serviceWithoutProjectionStopsCleanly() {
        // destroyed without a projection (the consent's OK result never came): the foreground state
        // and the sessions are still cleared
        ServiceController<MediaRecordService> service = Robolectric.buildService(MediaRecordService.class).create();
        // Created and destroyed without onStartCommand, so no projection ever started.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(TorriNiaManager.getInstance().sessions.isEmpty());
    }

    @Test
    public void deniedConsentCancelsTheCast() throws Exception {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        UsbPc pc = connect(phone);
        ScreenCapture.answer(phone, false);
        assertNotNull(pc.await("CancelCastReq", 5000));
        // Denied consent leaves no recording service running.
        assertEquals(null, phone.service(MediaRecordService.class));
    }
}
