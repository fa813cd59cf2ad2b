package app.torrinia.display;

import android.os.Message;
import android.view.Display;

import app.util.IoUtils;

/**
 * Polls the display rotation on its own thread and asks the encoder handler to restart encoding
 * whenever the rotation changes; runs until the encoder's isStarted flag goes false.
 */
public final class RotationPoller implements Runnable {

    public final VideoEncoder encoder;
    public final Display display;

    public RotationPoller(VideoEncoder encoder, Display display) {
        this.encoder = encoder;
        this.display = display;
    }

    @Override
    public final void run() {
        VideoEncoder videoEncoder = this.encoder;
        Display currentDisplay = this.display;
        // Poll the display rotation and post a message to the encoder handler whenever it changes.
        while (videoEncoder.isStarted) {
            int rotation = currentDisplay.getRotation();
            videoEncoder.rotation = rotation;
            // lastRotation holds the last rotation reported, so a message is posted only on
            // change, not every 10 ms tick.
            if (videoEncoder.lastRotation != rotation) {
                videoEncoder.lastRotation = rotation;
                // Dropping queued what=0 messages first keeps rapid rotations from piling up
                // restarts; only the latest one is handled.
                videoEncoder.messageHandler.removeMessages(0);
                Message obtain = Message.obtain();
                obtain.what = 0;
                obtain.arg1 = 0;
                videoEncoder.messageHandler.sendMessage(obtain);
            }
            IoUtils.sleepQuietly(10);
        }
    }
}
