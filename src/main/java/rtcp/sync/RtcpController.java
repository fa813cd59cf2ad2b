/*
 * Runs a small RTCP-style side channel over an RtspNetSession, exchanging fixed 44-byte packets
 * tagged by a type byte and a 4-byte magic. On connect a source (sinkMode false) starts a
 * round-trip ping probe, repeated until five clock-offset samples can be averaged, and a
 * wall-clock difference probe; a sink only echoes both with its own receive and send times.
 * Incoming loss and latency reports are passed to the listener, which must be a
 * TorriNiaSession.RtpStatusAdapter. Report building from posted messages and every timer run on
 * one HandlerThread through RtcpHandler, while onDataReceived runs on the session's callback;
 * state gates both paths, and stopSession clears it and quits the thread.
 */
package rtcp.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.log.AppLog;
import torrinia.session.TorriNiaSession;
import app.network.NetworkListener;
import app.network.session.RtspNetSession;
import app.network.session.SessionListener;
import app.log2.Logger;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class RtcpController {
    private static final String TAG = "TorriNia-RTCP";

    /**
     * Doubled where a finished offset round schedules the next redo, which gives the same 120 s as
     * LOOP_DETECT_TIMEOUT.
     */
    private static final int SEND_SYNC_TIMEOUT = 60000;
    private static final int LOOP_DETECT_TIMEOUT = 2 * 60 * 1000;


    /**
     * MSG_NOTIFY_UPDATE, MSG_REDO_DETECT and SEND_CAST_PLUS_CLOCK_DIFF are posted with a delay and
     * act as timers; MSG_SEND_SUM and MSG_SEND_DROP_NUM read their data from arg1, arg2 and obj.
     */
    private static final int MSG_SEND_SUM = 1;
    private static final int MSG_SEND_DROP_NUM = 2;
    private static final int MSG_DETECT = 3;
    private static final int MSG_OFFSET_DETECTED = 5;

    private static final int MSG_NOTIFY_UPDATE = 10;
    private static final int MSG_REDO_DETECT = 11;
    private static final int SEND_CAST_PLUS_CLOCK_DIFF = 12;

    /**
     * When true the controller answers ping and diff probes instead of starting them, and
     * onConnected sets no timers.
     */
    public boolean sinkMode;
    public boolean enabled;
    /**
     * 0 until onConnected and again after stopSession; while 0, sendPacket refuses to send and
     * RtcpHandler ignores every message.
     */
    public int state = 0;
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Cast to TorriNiaSession.RtpStatusAdapter wherever a report is delivered, so any other
     * NetworkListener makes those paths throw ClassCastException.
     */
    public NetworkListener listener;
    public Logger logger = Logger.getInstance();
    public RtspNetSession connection;

    // Layout: RTCP header, type as 32-bit value, 4-byte magic, then four big-endian 64-bit values.
    public static byte[] buildPacket(final int type, final long data1, final long data2, final long data3,
                                     final long data4) {
        // Each typed packet the receiver parses must carry its matching magic at bytes 8 to 11;
        // any other type gets a filler magic.
        String magic;
        switch (type) {
            case 201:
                magic = "recv";
                break;
            case 204:
                magic = "late";
                break;
            case 205:
                magic = "ping";
                break;
            case 207:
                magic = "diff";
                break;
            default:
                magic = "xxxx";
                break;
        }
        byte[] socketInfo;
        socketInfo = magic.getBytes(StandardCharsets.UTF_8);
        // The first byte, -128 or 0x80, marks version 2 with no padding, which onDataReceived
        // requires; bytes 2 and 3 hold 44, the full packet size in bytes, which the receiver
        // compares against the array length. The top byte of each long needs no mask because the
        // cast keeps only the low 8 bits.
        return new byte[]{-(1 << 7), (byte) type, 0, 44, (byte) (type >> 24), (byte) ((type >> 16) & 0xff),
                (byte) ((type >> 8) & 0xff), (byte) (type & 0xff), socketInfo[0], socketInfo[1],
                socketInfo[2], socketInfo[3], (byte) (data1 >> 8 *  7), (byte) ((data1 >> 8 * 6) & 0xffL),
                (byte) ((data1 >> 8 * 5) & 0xffL), (byte) ((data1 >> 8 * 4) & 0xffL),
                (byte) ((data1 >> 8 * 3) & 0xffL), (byte) ((data1 >> 8 * 2) & 0xffL),
                (byte) ((data1 >> 8) & 0xffL), (byte) (data1 & 0xffL),
                (byte) (data2 >> 8 *  7), (byte) ((data2 >> 8 * 6) & 0xffL),
                (byte) ((data2 >> 8 * 5) & 0xffL), (byte) ((data2 >> 8 * 4) & 0xffL),
                (byte) ((data2 >> 8 * 3) & 0xffL), (byte) ((data2 >> 8 * 2) & 0xffL),
                (byte) ((data2 >> 8) & 0xffL), (byte) (data2 & 0xffL),
                (byte) (data3 >> 8 *  7), (byte) ((data3 >> 8 * 6) & 0xffL),
                (byte) ((data3 >> 8 * 5) & 0xffL), (byte) ((data3 >> 8 * 4) & 0xffL),
                (byte) ((data3 >> 8 * 3) & 0xffL), (byte) ((data3 >> 8 * 2) & 0xffL),
                (byte) ((data3 >> 8) & 0xffL), (byte) (data3 & 0xffL),
                (byte) (data4 >> 8 *  7), (byte) ((data4 >> 8 * 6) & 0xffL),
                (byte) ((data4 >> 8 * 5) & 0xffL), (byte) ((data4 >> 8 * 4) & 0xffL),
                (byte) ((data4 >> 8 * 3) & 0xffL), (byte) ((data4 >> 8 * 2) & 0xffL),
                (byte) ((data4 >> 8) & 0xffL), (byte) (data4 & 0xffL)};
    }

    /**
     * Last values unpacked from an MSG_SEND_SUM message; outside that handler they are only
     * logged.
     */
    public int latencyCount = 0;
    public long sumLatency = 0;
    public long maxLatency = 0;
    public int maxPacketLength = 0;
    public long sumPacketLength = 0;

    public long maxThroughput = 0;

    /**
     * Uptime of the outstanding ping probe, or 0 when none is pending; sendDetect refuses to start
     * another while it is non-zero, and a reply is accepted only if its echoed T1 equals it.
     */
    public long detectSendTime = 0;

    public long offsetSum = 0;
    /**
     * Carried over between rounds as the reference for picking the outlier; it starts at 0, so the
     * first round drops the sample with the largest magnitude.
     */
    public long averageOffset = 0;
    private static final int REQUIRE_OFFSET_NUM = 5;

    /**
     * Shared 8-byte buffer that every branch of onDataReceived copies one field into before
     * converting it.
     */
    public byte[] scratch = new byte[8];

    /**
     * While true the next latency report reaches the listener; it is cleared after each
     * notification and set again by MSG_NOTIFY_UPDATE 60 s later.
     */
    public boolean updateBitrate = true;
    /**
     * Offsets of the current round; emptied as soon as it reaches REQUIRE_OFFSET_NUM entries, so a
     * round always ends with exactly five.
     */
    public LinkedList<Integer> offsets = new LinkedList<>();

    /**
     * Decodes the four bytes at offset as UTF-8 and compares them ignoring case; callers must
     * first check that data reaches offset + 4, which every caller does through its length check.
     */
    public final boolean checkMagic(byte[] data, int offset, String expectMagic) {
        byte[] similate = new byte[] {data[offset], data[offset + 1],
                               data[offset + 2], data[offset + 3]};
        String receive = new String(similate, StandardCharsets.UTF_8);
        Log.i(TAG, logger.format("Process app, receive magic is " + receive));
        if (!receive.equalsIgnoreCase(expectMagic)) {
            Log.e(TAG, logger.format("Process app fail, receive " + receive + ", expect " + expectMagic));
            return false;
        }
        return true;
    }

    public class RtcpCallback implements SessionListener {
        @Override
        public void onLocalReady(int localPort) {
            Log.i(TAG, logger.format("On local ready."));
        }

        @Override
        public void onConnected() {
            // Set before probing, because sendPacket drops everything while state is 0.
            state = 1;
            Log.i(TAG, logger.format("On connected."));
            if (!sinkMode) {
                Log.i(TAG, logger.format("Start send detect."));
                sendDetect();
                // Clears any earlier redo timer so only one is pending; it fires after 120 s
                // unless a finished round replaces it.
                handler.removeMessages(MSG_REDO_DETECT);
                handler.sendEmptyMessageDelayed(MSG_REDO_DETECT, LOOP_DETECT_TIMEOUT);
                sendClockDetect(RtcpController.this);
            }
        }

        @Override
        public void onDisconnect(final boolean byRemote, final String reason) {
            Log.e(TAG, logger.format("On receive error received " + reason + " flag " + byRemote));
            // Also quits the handler thread, so the controller cannot be reconnected afterwards:
            // the constructor is the only place that creates the thread.
            stopSession();
        }

        @Override
        public void onSocketClosed(final boolean byRemote) {
            Log.i(TAG, logger.format("On closed received  flag " + byRemote));
            stopSession();
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Eight bytes cover the fixed header that the following checks read.
            if (data.length < 8) {
                Log.e(TAG, logger.format("Process rtcp error: length invalid"));
                return;
            }
            // The top two bits of the first byte are the version; buildPacket's 0x80 gives 2.
            int version = (data[0] & 0xff) >> 6;
            if (version != 2) {
                Log.e(TAG, logger.format("Process rtcp error: unsupported version."));
                return;
            }
            // 0x20 is the padding bit, which buildPacket never sets.
            int pad = data[0] & 0x20;
            if (pad != 0) {
                Log.e(TAG, logger.format("Process rtcp error: pad."));
                return;
            }
            // Read as a byte count and compared with the array length, matching the 44 that
            // buildPacket writes.
            int length = (data[2] << 8) | (data[3] & 0xff);
            if (data.length < length) {
                Log.e(TAG, logger.format("Process rtcp error: length invalid short than header length."));
                return;
            }
            Log.i(TAG, logger.format("Process rtcp type is:" + (data[1] & 0xff)));
            switch (data[1] & 0xff) {
                case 205:
                    // 36 bytes reach the end of the third long (12 + 3 × 8), the last one read
                    // here.
                    if (data.length < 36) {
                        Log.e(TAG, logger.format("Process detect fail, size "
                                + data.length + ", expect size " + 36));
                        return;
                    }
                    if (!checkMagic(data, 8, "ping")) {
                        Log.e(TAG, logger.format("Process detect fail, expect ping."));
                        return;
                    }
                    // Taken right after validation so that T4 includes as little local processing
                    // as possible.
                    long rcvT4 = SystemClock.uptimeMillis();
                    // The sink returns T1 unchanged with its own receive time as T2 and a fresh
                    // send time as T3, which is the order the source reads at offsets 12, 20 and
                    // 28.
                    if (sinkMode) {
                        System.arraycopy(data, 12, scratch, 0, 8);
                        long t1 = AppLog.bytesToLong(scratch);
                        Log.i(TAG, logger.format("Process detect, loop detect "
                                + "sink T1 is " + t1 + ", receive " + rcvT4 + ", difference " + (t1 - rcvT4)));
                        sendPacket(buildPacket(205, t1, rcvT4, SystemClock.uptimeMillis(), 0));
                        return;
                    }
                    System.arraycopy(data, 12, scratch, 0, 8);
                    long t1 = AppLog.bytesToLong(scratch);
                    // Rejects stale or duplicate replies whose T1 is not the pending probe,
                    // including any reply after a redo has cleared detectSendTime.
                    if (t1 != detectSendTime) {
                        Log.e(TAG, logger.format("Process detect fail, read T1 "
                                + t1  + ", expect " +detectSendTime));
                        return;
                    }
                    System.arraycopy(data, 20, scratch, 0, 8);
                    long t2 = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 28, scratch, 0, 8);
                    long t3 = AppLog.bytesToLong(scratch);
                    Log.i(TAG, logger.format("Send T1 " + detectSendTime + ",rcv T2 " + t2 +
                            ",send T3 " + t3 + ",rcv T4 " + rcvT4));
                    // Clearing the pending time lets sendDetect run again at once for the next
                    // sample.
                    detectSendTime = 0;
                    // Round trip from T1 (sent), T2 (peer received), T3 (peer sent), T4 (received).
                    long delay = ((t2 - t1) + rcvT4 - t3) / 2;
                    // Example: T1 1000, T2 1530, T3 1540, T4 1070 give delay (530 + 1070 - 1540) /
                    // 2 = 30 and offset (530 - 1070 + 1540) / 2 = 500, so the peer's uptime clock
                    // reads 500 ms ahead.
                    long offset = ((t2 - t1) - rcvT4 + t3) / 2;
                    // Stored as int, so the list holds only the low 32 bits of each offset;
                    // offsetSum keeps the full long.
                    offsets.add((int) offset);
                    offsetSum += offset;
                    int len = offsets.size();
                    Log.i(TAG, logger.format("Process detect: loop num " + len
                            + " calc delay is " + delay + ", offset is " + offset));
                    // Until five samples exist, the next probe goes out straight from this
                    // callback without waiting for a timer.
                    if (len < REQUIRE_OFFSET_NUM) {
                        sendDetect();
                    } else {
                        // Drop the sample furthest from the previous average and average the rest.
                        long delta = 0;
                        int drop = 0;
                        // The strict comparison keeps the earliest sample on ties; if every sample
                        // equals averageOffset, delta stays 0 and index 0 is dropped. Example:
                        // samples 500, 502, 498, 501, 600 against a previous average of 0 drop 600
                        // and give (2601 - 600) / 4 = 500 after integer division.
                        for (int i = 0; i < len; i++) {
                            if (delta < (offsets.get(i) > averageOffset
                                    ? offsets.get(i) - averageOffset : averageOffset - offsets.get(i))) {
                                delta = offsets.get(i) > averageOffset
                                        ? offsets.get(i) - averageOffset : averageOffset - offsets.get(i);
                                drop = i;
                            }
                        }
                        if (drop >= len) {
                            drop = 0;
                        }
                        Log.i(TAG, logger.format("Average offset drop "
                                + offsets.get(drop) + ", from " + averageOffset
                                + ", to " + ((offsetSum - offsets.get(drop)) / (REQUIRE_OFFSET_NUM - 1))));
                        // Dividing by REQUIRE_OFFSET_NUM - 1 relies on the round holding exactly
                        // five samples, which the size check above ensures.
                        averageOffset = ((offsetSum - offsets.get(drop)) / (REQUIRE_OFFSET_NUM - 1));
                        offsetSum = 0;
                        offsets.clear();
                        Long store = averageOffset;
                        // Boxed and posted, so the listener receives the offset on the handler
                        // thread rather than on the network callback.
                        handler.obtainMessage(MSG_OFFSET_DETECTED, store).sendToTarget();
                        // Replaces the redo timer set on connect, so the next round starts 120 s
                        // after this one ended.
                        scheduleMessage(MSG_REDO_DETECT, SEND_SYNC_TIMEOUT * 2);
                    }
                    return;
                case 201:
                    // 28 bytes reach the end of the second long, the drop count.
                    if (data.length < 28) {
                        Log.e(TAG, logger.format("Process receive report fail, receive size "
                                + data.length + ", expect size is "
                                + 28));
                        return;
                    }
                    if (!checkMagic(data, 8, "recv")) {
                        Log.e(TAG, logger.format("Process receive report fail, expect receive magic byte."));
                        return;
                    }
                    System.arraycopy(data, 12, scratch, 0, 8);
                    long count = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 20, scratch, 0, 8);
                    long dropCount = AppLog.bytesToLong(scratch);
                    // A non-positive count would make the rate below meaningless or divide by
                    // zero, so the report is discarded.
                    if (count <= 0) {
                        Log.e(TAG, logger.format("Process receive report fail, read count is " + count));
                        return;
                    }
                    // Example: count 1000 with 25 dropped gives a rate of 0.025.
                    double rate = (double) dropCount / (double) count;
                    Log.i(TAG, logger.format("Notify receive report count " + count
                            + ", drop count " + dropCount + ", rate " + String.valueOf(rate)));
                    ((TorriNiaSession.RtpStatusAdapter) listener).onReport(rate);
                    return;
                case 204:
                    // Latency reports must be the full 44 bytes, since all four longs are read.
                    if (data.length < 44) {
                        Log.e(TAG, logger.format("Process app fail, receive size is " + data.length
                            + ", expect size " + 44));
                        return;
                    }
                    if (!checkMagic(data, 8, "late")) {
                        Log.e(TAG, logger.format("Process app fail, expect late."));
                        return;
                    }
                    System.arraycopy(data, 12, scratch, 0, 8);
                    long avgLatency = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 20, scratch, 0, 8);
                    long axLatency = AppLog.bytesToLong(scratch);
                    // A report whose average exceeds its maximum is treated as corrupt and not
                    // passed on.
                    if (avgLatency > axLatency) {
                        Log.e(TAG, logger.format("Process app fail, avgLatency "
                                + avgLatency + ", axLatency " + axLatency));
                        return;
                    }
                    System.arraycopy(data, 28, scratch, 0, 8);
                    long averagePacket = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 36, scratch, 0, 8);
                    long maxPacket = AppLog.bytesToLong(scratch);
                    // Bytes 4 to 7 carry the type as an int in buildPacket; the value read here is
                    // only logged.
                    System.arraycopy(data, 4, scratch, 0, 4);
                    int max = AppLog.bytesToInt(scratch);
                    Log.i(TAG, logger.format("Receive report, update bitrate " + updateBitrate + ", average latency "
                            + avgLatency + ", max latency " + axLatency + ", length " + max
                            + ", average throughput " + averagePacket + ", max throughput " + maxPacket));
                    // An average above 100 forces a notification on every report; otherwise at
                    // most one report gets through per 60 s window, because each notification
                    // clears the flag and restarts the timer.
                    updateBitrate = updateBitrate || (avgLatency > 100);
                    if (updateBitrate) {
                        updateBitrate = false;
                        ((TorriNiaSession.RtpStatusAdapter) listener).onUpdateLatency(avgLatency);
                        handler.removeMessages(MSG_NOTIFY_UPDATE);
                        handler.sendEmptyMessageDelayed(MSG_NOTIFY_UPDATE, 60 * 1000);
                    }
                    return;
                // Known types this controller neither answers nor reports; they are dropped
                // without logging an error.
                case 200:
                case 202:
                case 203:
                case 206:
                    return;
                case 207:
                    if (data.length < 36) {
                        Log.e(TAG, logger.format("Cast plus DFX fail "+data.length+",what expect "+ 36));
                        return;
                    }
                    if (!checkMagic(data, 8, "diff")) {
                        Log.e(TAG, logger.format("Cast plus DFX fail. expect diff" ));
                        return;
                    }
                    // Uses wall-clock time, unlike the ping probe's uptime clock, so the two
                    // probes measure different clocks.
                    long systemTime = System.currentTimeMillis();
                    if(sinkMode){
                        System.arraycopy(data, 12, scratch, 0, 8);
                        long sendT1 = AppLog.bytesToLong(scratch);
                        logger.info(TAG, "Cast plus DFX:Sink T1 is " + sendT1 + ",rcv is " + systemTime);
                        sendPacket(buildPacket(207, sendT1,systemTime, System.currentTimeMillis(),0));
                        return;
                    }
                    System.arraycopy(data, 12, scratch, 0, 8);
                    long sendT1 = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 20, scratch, 0, 8);
                    long rcvT2 = AppLog.bytesToLong(scratch);
                    System.arraycopy(data, 28, scratch, 0, 8);
                    long sendT3 = AppLog.bytesToLong(scratch);
                    logger.info(TAG,"Cast plus DFX SendT1 "+sendT1+",RcvT2 "+rcvT2+",SendT3 "+ sendT3+",RcvT4 "+systemTime);
                    // Example: T1 1000, T2 1530, T3 1540, T4 1070 give a one-way delay of 30 and a
                    // clock difference of 1070 - 1540 - 30 = -500; the result is only logged.
                    long oneWayDelay = ((rcvT2 - sendT1) + systemTime - sendT3) / 2;
                    long currClockDiff = systemTime - sendT3 - oneWayDelay;
                    logger.info(TAG,"Cast plus DFX clockDiff:"+currClockDiff);
                    // The next diff probe is scheduled only when a reply arrives here; apart from
                    // this, onConnected is the only place that sends one.
                    scheduleMessage(SEND_CAST_PLUS_CLOCK_DIFF, 120000L);
                    return;
                default:
                    // Logs the type byte as signed, so types above 127 appear negative.
                    Log.e(TAG, logger.format("Process rtcp error: unknown type"
                            + data[1] + ", size " + length));
                    return;
            }
        }
    }

    /**
     * Runs on handlerThread, so every timer and outgoing report below is handled one at a time on
     * that thread.
     */
    public class RtcpHandler extends Handler {

        public RtcpHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after stopSession, or posted before a connection, are
            // discarded here.
            if (state == 0) {
                return;
            }
            switch (msg.what) {
                case MSG_SEND_SUM:
                    // The summary message packs the latency count into arg1, the maximum packet
                    // length into arg2 and a byte array with longs at 12, 20, 28 and 36 into obj.
                    latencyCount = msg.arg1;
                    maxPacketLength = msg.arg2;
                    byte[] sum = (byte[]) msg.obj;
                    // Its own buffer: the network callback parses into the field's at the same time.
                    byte[] scratch = new byte[8];
                    System.arraycopy(sum, 12, scratch, 0, 8);
                    sumLatency = AppLog.bytesToLong(scratch);
                    System.arraycopy(sum, 20, scratch, 0, 8);
                    maxLatency = AppLog.bytesToLong(scratch);
                    System.arraycopy(sum, 28, scratch, 0, 8);
                    sumPacketLength = AppLog.bytesToLong(scratch);
                    System.arraycopy(sum, 36, scratch, 0, 8);
                    maxThroughput = AppLog.bytesToLong(scratch);
                    Log.i(TAG, logger.format("Parse MSG_SEND_SUM latency count is" + latencyCount
                            + ", sum latency is " + sumLatency + ", max latency is " + maxLatency
                            + ", max packet length is " + maxPacketLength + ", sum packet length is " + sumPacketLength
                            + ", max throughput is " + maxThroughput));
                    // Both values are divisors below, so a zero in either would throw
                    // ArithmeticException.
                    if (sumLatency == 0 || latencyCount == 0) {
                        Log.e(TAG, logger.format("Send app failed for invalid param."));
                        return;
                    }
                    long avgLatency = sumLatency / latencyCount;
                    // Total packet length divided by summed latency; for example 100000 over 500
                    // gives 200, sent as the third long of the 204 report.
                    long avgPacket = sumPacketLength / sumLatency;
                    byte[] report = buildPacket(204, avgLatency, maxLatency, avgPacket, maxThroughput);
                    Log.i(TAG, logger.format("Send report average latency is " + avgLatency + ", max latency "
                            + maxLatency + ", average throughput " + avgPacket + ", max throughput " + maxThroughput));
                    sendPacket(report);
                    break;
                case MSG_SEND_DROP_NUM:
                    int count = msg.arg1;
                    int dropCount = msg.arg2;
                    Log.i(TAG, logger.format("Handle message MSG_SEND_DROP_NUM received, count "
                            + count + ", drop " + dropCount));
                    // A zero count would give the peer a report it rejects, so none is sent.
                    if (count == 0) {
                        Log.e(TAG, logger.format("Send receive report failed for invalid param."));
                    } else {
                        Log.i(TAG, logger.format("Send receive report count "
                                + count + ", drop " + dropCount + ", rate " + ((double) dropCount / (double) count)));
                        sendPacket(buildPacket(201, count, dropCount, 0, 0));
                    }
                    break;
                case MSG_DETECT:
                    Log.i(TAG, logger.format("Handle message MSG_REDO_DETECT received."));
                    sendDetect();
                    break;
                case MSG_OFFSET_DETECTED:
                    // Forwards the averaged offset posted from onDataReceived, after the round's
                    // state has already been reset.
                    Log.i(TAG, logger.format("Handle message MSG_OFFSET_DETECTED "
                            + (Long) msg.obj + ", store" + RtcpController.this.averageOffset));
                    ((TorriNiaSession.RtpStatusAdapter) listener).onOffSet((Long) msg.obj);
                    break;
                case MSG_NOTIFY_UPDATE:
                    Log.i(TAG, logger.format("Handle message MSG_NOTIFY_UPDATE received."));
                    // Reopens the 60 s gate so the next latency report reaches the listener even
                    // when its average is 100 or less.
                    updateBitrate = true;
                    break;
                case MSG_REDO_DETECT:
                    // Clearing the send time abandons any probe whose reply never came, so a lost
                    // reply cannot block detection forever; the next redo is set as on connect,
                    // in case a reply of this round is lost too.
                    detectSendTime = 0;
                    sendDetect();
                    scheduleMessage(MSG_REDO_DETECT, LOOP_DETECT_TIMEOUT);
                    break;
                case SEND_CAST_PLUS_CLOCK_DIFF:
                    // Continues the diff probe loop that the previous diff reply scheduled.
                    sendClockDetect(RtcpController.this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the handler thread at construction, so a controller owns a live thread until
     * stopSession quits it.
     */
    public RtcpController(NetworkListener listener) {
        handlerThread = new HandlerThread("RtcpController");
        handlerThread.start();
        handler = new RtcpHandler(handlerThread.getLooper());
        this.listener = listener;
        connection = new RtspNetSession(new RtcpCallback(), false);
    }

    /**
     * Removing first keeps at most one pending message per id; each call pushes that timer's
     * deadline back.
     */
    public final void scheduleMessage(int msgId, long delay) {
        handler.removeMessages(msgId);
        handler.sendEmptyMessageDelayed(msgId, delay);
    }

    /**
     * On a failed send the connection is closed but state is left unchanged here.
     */
    public final void sendPacket(final byte[] data) {
        if (state == 0) {
            Log.e(TAG, logger.format("Send data failed for invalid state."));
            return;
        }
        if (!connection.send(data)) {
            Log.e(TAG, logger.format("Send data failed for error, close now."));
            connection.close();
        }
    }

    /**
     * Sends wall-clock T1 with zeroed other fields; the sink fills in T2 and T3 when it echoes.
     */
    public static void sendClockDetect(RtcpController controller) {
        long systemTime = System.currentTimeMillis();
        byte[] report = buildPacket(207, systemTime, 0, 0, 0);
        controller.logger.info(TAG, "Cast plus DFX sendClockDetect:" + systemTime);
        controller.sendPacket(report);
    }

    /**
     * Allows only one outstanding probe, and the reply must echo this exact uptime value as T1 to
     * be accepted.
     */
    public final void sendDetect() {
        if (detectSendTime != 0) {
            Log.e(TAG, logger.format("Error, already sent detect " + detectSendTime));
            return;
        }
        detectSendTime = SystemClock.uptimeMillis();
        byte[] report = buildPacket(205, detectSendTime, 0, 0, 0);
        Log.i(TAG, logger.format("Send detect at " + detectSendTime));
        sendPacket(report);
    }

    public void stop() {
        Log.i(TAG, logger.format("Calling stop."));
        stopSession();
    }
    /**
     * Only the first call while connected closes the connection and clears the two timers; the
     * other timers still left in the queue are ignored by handleMessage because state is 0.
     */
    public final void stopSession() {
        if (state != 0) {
            state = 0;
            Log.i(TAG, logger.format("Stop session, calling stop."));
            connection.close();
            handler.removeMessages(MSG_NOTIFY_UPDATE);
            handler.removeMessages(MSG_REDO_DETECT);
        }
        // quitSafely lets messages already due be delivered, and handleMessage ignores them once
        // state is 0; later posts to the handler are not processed.
        if (handlerThread != null) {
            boolean ret = handlerThread.quitSafely();
            Log.i(TAG, logger.format("Message thread quit return : " + ret));
        }
    }
}
