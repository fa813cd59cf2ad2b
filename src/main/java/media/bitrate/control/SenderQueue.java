/*
 * Holds outgoing packets in a list guarded by one lock. The packetizer adds and notifies, while a
 * sender thread polls dequeue. solveKeyFrame runs on key frames and, in IPPP mode, every 100
 * packets. It measures the backlog and reports to the listener either a sustained empty queue or a
 * load level, and with the drop switch on it can prune queued packets. clear, stop and resume
 * empty the list and reset the counter and GOP position.
 */
package media.bitrate.control;

import android.util.Log;

import app.log.LogUtil;
import app.torrinia.display.FloatUtil;
import app.log2.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SenderQueue implements PacketQueue {
    public static final Logger logger = Logger.getInstance();
    public final AtomicInteger packetCounter;
    /**
     * Backlog thresholds for load levels; at 30 fps they are 15 and 7.
     */
    public final int halfFps;
    public final int quarterFps;
    public final int emptyWaitMillis;
    public final int fps;
    /**
     * Cycles 0..4 on each solveKeyFrame call; only position 0 logs at info level, so one report in
     * five appears there.
     */
    public int gopPosition;
    public final float iFrameInterval;
    /**
     * Timestamps of empty readings, capacity 20; any non-empty reading clears it, so ten entries
     * mean ten empty readings in a row.
     */
    public final LinkedBlockingQueue<Long> emptyEventQueue;
    public final ArrayList<FrameBuffer> packetList;
    public final Object lock;
    public final String mediaType;
    public final boolean ipppMode;
    public final SendQueueListener listener;
    public final boolean useVtpSender;

    public SenderQueue(int fps, SendQueueListener listener, float iFrameInterval, boolean isVideo, boolean useVtpSender) {
        this.lock = new Object();
        this.packetCounter = new AtomicInteger(0);
        this.gopPosition = 0;
        Log.i("TorriNia-M-SenderQueue", logger.format("SenderQueue Constructor in, isVideo " + isVideo + ", fps is " + fps + ", I-FrameInterval is " + String.valueOf(iFrameInterval)));
        this.fps = fps;
        this.halfFps = fps >> 1;
        this.quarterFps = this.halfFps >> 1;
        int i = this.fps;
        // Ten frame intervals, e.g. 333 ms at 30 fps, or 1000 ms when fps is not positive.
        this.emptyWaitMillis = i > 0 ? 10000 / i : 1000;
        this.packetList = new ArrayList<>(this.fps * 30);
        this.emptyEventQueue = new LinkedBlockingQueue<>(20);
        this.listener = listener;
        this.iFrameInterval = iFrameInterval;
        // True for an I-frame interval of at least 60 or one FloatUtil.isUnset reports as unset;
        // enables the periodic reports from packetize.
        this.ipppMode = iFrameInterval >= 60.0f || FloatUtil.isUnset(iFrameInterval);
        this.mediaType = isVideo ? "Video" : "Audio";
        this.useVtpSender = useVtpSender;
        Log.i("TorriNia-M-SenderQueue", logger.format("SenderQueue out, isVideo " + isVideo + ", mIsUseVtpSender " + this.useVtpSender + ", IsIpppMode " + this.ipppMode));
    }

    public void stop() {
        Log.i("TorriNia-M-SenderQueue", logger.format("stop in"));
        clear();
        LinkedBlockingQueue<Long> queue = this.emptyEventQueue;
        if (queue != null) {
            queue.clear();
        } else {
            Log.e("TorriNia-M-SenderQueue", logger.format("ERROR : play, but SenderQueueEmptyEventQueue is null"));
        }
    }

    public void resume() {
        Log.i("TorriNia-M-SenderQueue", logger.format("play in"));
        clear();
        this.emptyEventQueue.clear();
    }

    /**
     * The list is cleared under the lock, but packetCounter and gopPosition are reset outside it.
     */
    public void clear() {
        Log.i("TorriNia-M-SenderQueue", logger.format("clear in"));
        synchronized (this.lock) {
            this.packetList.clear();
        }
        this.packetCounter.set(0);
        this.gopPosition = 0;
    }

    /**
     * Returns the oldest packet, or null when the list is empty. Null also comes back when a
     * notify ends the wait with a packet ready, so callers call again.
     */
    public FrameBuffer dequeue() {
        synchronized (this.lock) {
            if (this.packetList.isEmpty()) {
                try {
                    this.lock.wait(this.emptyWaitMillis);
                } catch (InterruptedException InterruptException) {
                    Log.e("TorriNia-M-SenderQueue", logger.format("ERROR : takeVideoPacket InterruptedException : " + InterruptException.toString()));
                }
                return null;
            }
            logger.info("TorriNia-M-SenderQueue", "[" + this.mediaType + "] take Packet in, SenderQueueSize is " + this.packetList.size());
            return this.packetList.remove(0);
        }
    }

    /**
     * The size is read once under the lock and then used unlocked, so later decisions rest on a
     * snapshot other threads may change.
     */
    public final void solveKeyFrame(boolean ipppMode) {
        int size;
        synchronized (this.lock) {
            size = this.packetList.size();
        }
        if (this.gopPosition == 0) {
            Log.i("TorriNia-M-SenderQueue", logger.format((ipppMode ? "put in Frame with IpppMode, current SenderQueueSize is" : "put in Key Frame, current SenderQueueSize is") + size));
        } else {
            logger.debug("TorriNia-M-SenderQueue", (ipppMode ? "put in Frame with IpppMode, current SenderQueueSize is" : "put in Key Frame, current SenderQueueSize is") + size);
        }
        this.gopPosition = (this.gopPosition + 1) % 5;
        if (this.listener == null) {
            Log.e("TorriNia-M-SenderQueue", logger.format("ERROR : solveKeyFrame, but SendQueueListener is null!"));
        } else if (size == 0) {
            try {
                // Each empty reading is recorded with a 1 ms offer timeout; the tenth fires
                // onQueueEmpty once and starts the count over.
                this.emptyEventQueue.offer(Long.valueOf(System.currentTimeMillis()), 1, timeUnit);
            } catch (InterruptedException e) {
                Log.e("TorriNia-M-SenderQueue", logger.format("ERROR : SenderQueueEmptyEvent offer InterruptedException : " + e.toString()));
            }
            if (this.emptyEventQueue.size() >= 10) {
                this.listener.onQueueEmpty();
                this.emptyEventQueue.clear();
            }
        } else {
            if (this.emptyEventQueue != null) {
                this.emptyEventQueue.clear();
            }
            // Below quarterFps gives level 1, up to halfFps level 3, above that level 5; at 30
            // fps, 5 packets give 1, 10 give 3, 20 give 5.
            if (size < this.quarterFps) {
                this.listener.onQueueLoad(1, size);
                return;
            } else if (size <= this.halfFps) {
                this.listener.onQueueLoad(3, size);
            } else {
                this.listener.onQueueLoad(5, size);
            }
            // Pruning needs the PacketQueue switch and a false argument, and a backlog of at least
            // quarterFps, since level 1 returned early.
            if (dropFrame && !ipppMode) {
                LogUtil.logErrorValue("NOTICE : dropFrame, now SenderQueueSize is : ", size, logger, "TorriNia-M-SenderQueue");
                synchronized (this.lock) {
                    // Once a packet flagged by both markers is seen, every packet queued after it is dropped.
                    boolean dropFrame = false;
                    Iterator<FrameBuffer> p = this.packetList.iterator();
                    while (p.hasNext()) {
                        FrameBuffer buffer = p.next();
                        if (dropFrame) {
                            p.remove();
                        } else {
                            // The local flag shadows the interface constant; e.g. buffers A, B
                            // (both flags set), C, D leave only A and B.
                            dropFrame = buffer.endOfStream & buffer.discardable;
                        }
                    }
                }
            }
        }
    }
}
