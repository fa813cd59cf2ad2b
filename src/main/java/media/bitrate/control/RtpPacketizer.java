/*
 * Turns encoded audio or video frames into RTP packets and hands them to a SenderQueue. Static
 * helpers build the pieces. packetizePes wraps a frame in a PES header with a 5-byte 90 kHz PTS,
 * and buildRtpHeader writes the 12-byte fixed header plus an optional extension block such as
 * buildExpandHead's. toBytes does every big-endian field write. packetize then splits the PES
 * bytes into chunks, copies the header onto each, stamps a per-stream sequence number and enqueues
 * it. The instance keeps the two sequence counters and the settings used by encrypt.
 */
package media.bitrate.control;

import android.os.SystemClock;
import android.util.Log;

import app.log.LogUtil;
import app.crypto.aesctr.AesCtrCipher;
import app.log2.Logger;
import app.util.RandomSource;

import java.security.SecureRandom;
import java.util.Random;

public class RtpPacketizer {
    /**
     * One random value drawn when the class loads and written as the SSRC into every header, so
     * all packetizers and both media types share it.
     */
    public static final int ssrcSeed;
    public static final Logger logger;
    public static final SecureRandom secureRandom;
    public final int algorithmId;
    /**
     * Both sequence counters start at a random value in 0..64999 and wrap at 65000, not at 65536.
     */
    public int audioSeq;
    /**
     * A private clone of the constructor argument, so later changes to the caller's array do not
     * reach encrypt.
     */
    public byte[] sessionKey;
    public PacketQueue queue;
    public int videoSeq;

    static {
        SecureRandom localSecureRandom = RandomSource.INSTANCE.getSecureRandom();
        secureRandom = localSecureRandom;
        // Falls back to java.util.Random when RandomSource supplies no SecureRandom; the
        // constructor does the same for the sequence starts.
        int srandNum = localSecureRandom != null ? localSecureRandom.nextInt() : new Random().nextInt();
        ssrcSeed = srandNum;
        logger = Logger.getInstance();
    }

    public RtpPacketizer(PacketQueue packetQueue, int algorithmId, byte[] sessionKey) {
        this.videoSeq = secureRandom != null ? secureRandom.nextInt(65000) : new Random().nextInt(65000);
        this.audioSeq = secureRandom != null ? secureRandom.nextInt(65000) : new Random().nextInt(65000);
        this.queue = null;
        logger.debug("TorriNia-M-RtpPacketizer", "RtpPacketizer");
        if (packetQueue != null) {
            this.queue = packetQueue;
        } else {
            Log.e("TorriNia-M-RtpPacketizer", logger.format("ERROR : RtpPacketizer with null TorriNiaSenderQueue"));
        }
        this.algorithmId = algorithmId;
        if (sessionKey != null) {
            this.sessionKey = sessionKey.clone();
            logger.debug("TorriNia-M-RtpPacketizer", "RtpDepacketizer set session key");
            return;
        }
        Log.e("TorriNia-M-RtpPacketizer", logger.format("ERROR : RtpDepacketizer with null mSessionKeys"));
    }

    // Converts a microsecond timestamp to the 90 kHz clock, as a 5-byte PES PTS field or a 4-byte RTP timestamp.
    public static byte[] buildPtsField(long ptsTime, int bytesCount) {
        // Non-positive times are replaced by the uptime clock, scaled from milliseconds to
        // microseconds so the 90 kHz conversion below still fits.
        if (ptsTime <= 0) {
            logger.debug("TorriNia-M-RtpPacketizer", "mPtsTime is illegal, use uptimeMillis");
            ptsTime = SystemClock.uptimeMillis() * 1000;
        }
        // 0.09 ticks per microsecond is 90000 per second, e.g. 1,000,000 µs becomes 90000.
        long ptsVal = (long) (0.09d * ((double) ptsTime));
        if (bytesCount == 5) {
            // PES PTS layout: the first byte holds the 0010 prefix, PTS bits 32-30 and a marker
            // bit (33 is prefix plus marker), then bits 29-15 and 14-0 each take 15 bits followed
            // by a marker bit of 1.
            return new byte[]{(byte) ((int) (((long) 33) | (((ptsVal >> 30) & 7) << 1))), (byte) ((int) ((ptsVal >> 22) & 255)), (byte) ((int) ((1 | (((ptsVal >> 15) & 127) << 1)) & 255)), (byte) ((int) ((ptsVal >> 7) & 255)), (byte) ((int) ((1 | ((ptsVal & 127) << 1)) & 255))};
        } else if (bytesCount != 4) {
            return new byte[0];
        } else {
            // Only the low 32 bits of the tick count survive, so the RTP timestamp wraps around.
            return toBytes((int) ptsVal, 4);
        }
    }

    /**
     * Byte 0 is version 2 (0x80) plus the extension bit 0x10 when payloadBytes is non-empty, and
     * byte 1 is the payload type. Bytes 2-3 stay zero for packetize to fill with the sequence
     * number, and payloadBytes follows at offset 12. E.g. a 24-byte block gives a 36-byte header
     * starting 0x90.
     */
    public static byte[] buildRtpHeader(int streamType, long timeUs, int[] plen, byte[] payloadBytes) {
        long j = 0;
        boolean hasPayload = payloadBytes != null && payloadBytes.length != 0;
        int rtpHeaderLength = 12;
        if (hasPayload) {
            rtpHeaderLength = payloadBytes.length + 12;
        }
        byte[] rtpHeader = new byte[rtpHeaderLength];
        int versionBits = 1 << 7;
        if (hasPayload) {
            j = 1;
        }
        rtpHeader[0] = (byte) ((j << 4) | versionBits);
        // Unknown stream types give payload type 0.
        if (streamType == 15) {
            rtpHeader[1] = (byte) 97;
        } else if (streamType == 27) {
            rtpHeader[1] = (byte) 96;
        } else if (streamType == 131) {
            rtpHeader[1] = (byte) 98;
        } else {
            rtpHeader[1] = (byte) 0;
        }
        // The RTP timestamp comes from a time in microseconds.
        System.arraycopy(buildPtsField(timeUs, 4), 0, rtpHeader, 4, 4);
        System.arraycopy(toBytes(ssrcSeed, 4), 0, rtpHeader, 8, 4);
        int offset = 12;
        if (hasPayload) {
            System.arraycopy(payloadBytes, 0, rtpHeader, 12, payloadBytes.length);
            offset = 12 + payloadBytes.length;
        }
        if (offset == rtpHeaderLength) {
            return rtpHeader;
        }
        logger.debug("TorriNia-M-RtpPacketizer", "rtpPacketizer, maybe we have some error");
        return new byte[0];
    }

    public static byte[] packetizePes(int streamId, byte[] extension, long ptsTime, byte[] esFrame) {
        // Callers get an empty array both for an empty frame and on a size mismatch, so they must
        // test the length.
        if (esFrame.length == 0) {
            logger.debug("TorriNia-M-RtpPacketizer", "esFrame is null");
            return new byte[0];
        }
        // The length field counts everything after itself: 3 header bytes, 5 PTS bytes and the
        // frame, e.g. a 1000-byte frame gives 1008 in a 1014-byte packet.
        int aLen = esFrame.length + 8;
        byte[] result = new byte[(aLen + 6)];
        System.arraycopy(toBytes(1, 3), 0, result, 0, 3);
        result[3] = (byte) (streamId & 255);
        int dataLen = aLen;
        // Lengths beyond 16 bits are written as 0, the PES value for an unbounded length; the
        // frame is still copied whole.
        if (aLen >= 65536) {
            dataLen = 0;
        }
        System.arraycopy(toBytes(dataLen, 2), 0, result, 4, 2);
        // Byte 6 is 0x84 (the 10 marker bits plus the data alignment flag), byte 7 at 0x80 signals
        // a PTS only, and byte 8 = 5 counts the PTS bytes that follow.
        result[6] = (byte) -124;
        result[7] = Byte.MIN_VALUE;
        result[8] = (byte) 5;
        System.arraycopy(buildPtsField(ptsTime, 5), 0, result, 9, 5);
        System.arraycopy(esFrame, 0, result, 14, esFrame.length);
        if (14 + esFrame.length != result.length) {
            Log.e("TorriNia-M-RtpPacketizer", logger.format("ERROR : pesPacketizer, maybe we have some error"));
            return new byte[0];
        }
        return result;
    }

    /**
     * Writes the low size bytes big-endian and drops higher bits, e.g. toBytes(70000, 2) gives
     * 0x11 0x70. Negative values yield their two's-complement bytes, and sizes outside 1-4 return
     * an empty array.
     */
    public static byte[] toBytes(int length, int size) {
        if (size == 1) {
            return new byte[]{(byte) ((int) (255 & ((long) length)))};
        } else if (size == 2) {
            return new byte[]{(byte) ((int) ((((long) length) >> 8) & 255)), (byte) ((int) (255 & ((long) length)))};
        } else if (size == 3) {
            return new byte[]{(byte) ((int) ((((long) length) >> 16) & 255)), (byte) ((int) ((((long) length) >> 8) & 255)), (byte) ((int) (255 & ((long) length)))};
        } else if (size != 4) {
            return new byte[0];
        } else {
            return new byte[]{(byte) ((int) ((((long) length) >> 24) & 255)), (byte) ((int) ((((long) length) >> 16) & 255)), (byte) ((int) ((((long) length) >> 8) & 255)), (byte) ((int) (255 & ((long) length)))};
        }
    }

    /**
     * 24-byte layout: fixed values in bytes 0-7, and the media type in 8-9. A rotation and
     * navigation-bar flag byte sits at 12 and a display-mode byte at 13, with bytes 14-15 zero.
     * Width and height follow as 16-bit values, then the 32-bit flags. Null input gives an empty
     * array.
     */
    public static byte[] buildExpandHead(FrameInfo hwRtpExpandHead) {
        if (hwRtpExpandHead == null) {
            logger.debug("TorriNia-M-RtpPacketizer", "hwRtpExpandHead is null.");
            return new byte[0];
        }
        byte[] result = new byte[24];
        System.arraycopy(toBytes(1, 2), 0, result, 0, 2);
        System.arraycopy(toBytes(20, 2), 0, result, 2, 2);
        System.arraycopy(toBytes(4097, 3), 0, result, 4, 3);
        result[7] = (byte) 3;
        System.arraycopy(toBytes(hwRtpExpandHead.mediaType, 2), 0, result, 8, 2);
        System.arraycopy(toBytes(8, 2), 0, result, 10, 2);
        int rotateFlag;
        // Rotations 0 to 3 each set one of bits 7 to 4; an unsupported value is logged and treated
        // like rotation 0.
        if (hwRtpExpandHead.rotation == 0) {
            rotateFlag = 128;
        } else if (hwRtpExpandHead.rotation == 1) {
            rotateFlag = 64;
        } else if (hwRtpExpandHead.rotation == 2) {
            rotateFlag = 32;
        } else if (hwRtpExpandHead.rotation == 3) {
            rotateFlag = 16;
        } else {
            LogUtil.logErrorValue("not support rotation: .", hwRtpExpandHead.rotation, logger, "TorriNia-M-RtpPacketizer");
            rotateFlag = 128;
        }
        // Exactly one of bit 3 (navigation bar) or bit 2 (none) is set, e.g. rotation 1 with a bar
        // gives 64 | 8 = 72.
        if (hwRtpExpandHead.hasNavigationBar) {
            rotateFlag |= 8;
        } else {
            rotateFlag |= 4;
        }
        result[12] = (byte) rotateFlag;
        int videoType = 0;
        // Modes 1 to 4 become mode << 5, that is 32, 64, 96 or 128; any other mode leaves the byte
        // 0.
        switch (hwRtpExpandHead.displayMode) {
            case 1:
                videoType = 0 | 32;
                break;
            case 2:
                videoType = 0 | 64;
                break;
            case 3:
                videoType = 0 | 96;
                break;
            case 4:
                videoType = 0 | 128;
                break;
        }
        result[13] = (byte) videoType;
        int width = hwRtpExpandHead.width;
        int height = hwRtpExpandHead.height;
        System.arraycopy(toBytes(width, 2), 0, result, 16, 2);
        System.arraycopy(toBytes(height, 2), 0, result, 18, 2);
        System.arraycopy(toBytes(hwRtpExpandHead.flags, 4), 0, result, 20, 4);
        return result;
    }

    /**
     * Needs a positive algorithmId and a session key. Without them, or when the cipher returns
     * nothing, the result is an empty array.
     */
    public byte[] encrypt(byte[] plainData) {
        byte[] encryptedData;
        if (this.algorithmId > 0 && this.sessionKey != null) {
            encryptedData = AesCtrCipher.encrypt(this.algorithmId, plainData, this.sessionKey);
        } else {
            Log.e("TorriNia-M-RtpPacketizer", logger.format("ERROR : mAlgorithmId is less than 0, or session key is null"));
            return new byte[0];
        }
        if (encryptedData.length != 0) {
            return encryptedData;
        }
        Log.e("TorriNia-M-RtpPacketizer", logger.format("ERROR : encrypt fail, result empty is true"));
        return new byte[0];
    }

    /**
     * Each chunk follows a copy of rtpHeader, so packets share timestamp and SSRC and differ in
     * sequence number and marker bit. Returns false on an empty header or payload, no payload room
     * or a null queue, and true once all chunks are queued.
     */
    public boolean packetize(byte[] rtpHeader, boolean videoPacket, byte[] pesPacket, boolean keyFrame, boolean lastSlice) {
        int rtpHeaderLen = rtpHeader.length;
        if (rtpHeaderLen == 0) {
            logger.debug("TorriNia-M-RtpPacketizer", "rtpPacketizer, rtpHeader is null ");
            return false;
        }
        if (pesPacket.length != 0) {
            // Caps each whole packet at 65500 bytes, e.g. a 36-byte header and a 100000-byte PES
            // give chunks of 65464 and 34536.
            int leftlength = 65500 - rtpHeaderLen;
            if (leftlength <= 0) {
                logger.debug("TorriNia-M-RtpPacketizer", "rtpPacketizer, no space for payload!");
                return false;
            }
            int pesLen = pesPacket.length;
            boolean lastChunk = false;
            // Carries keyFrame, and only the first chunk is flagged.
            boolean chunkKeyFrame = keyFrame;
            int offset = 0;
            while (pesLen > 0) {
                int size = Math.min(pesLen, leftlength);
                byte[] packet = new byte[(size + rtpHeaderLen)];
                System.arraycopy(rtpHeader, 0, packet, 0, rtpHeaderLen);
                System.arraycopy(pesPacket, offset, packet, rtpHeaderLen, size);
                if (videoPacket) {
                    logger.info("TorriNia-M-RtpPacketizer", LogUtil.newBuilder("video SequenceNumber = ").append(this.videoSeq).toString());
                    System.arraycopy(toBytes(this.videoSeq, 2), 0, packet, 2, 2);
                    this.videoSeq = (this.videoSeq + 1) % 65000;
                } else {
                    logger.info("TorriNia-M-RtpPacketizer", LogUtil.newBuilder("audio SequenceNumber = ").append(this.audioSeq).toString());
                    System.arraycopy(toBytes(this.audioSeq, 2), 0, packet, 2, 2);
                    this.audioSeq = (this.audioSeq + 1) % 65000;
                }
                // Audio sets the marker bit (0x80 of byte 1) on the first chunk, tested before
                // pesLen shrinks; video sets it on the last chunk below, so lastChunk only becomes
                // true for video.
                if (pesLen == pesPacket.length && !videoPacket) {
                    packet[1] = (byte) (packet[1] | 128);
                }
                offset += size;
                pesLen -= size;
                if (pesLen <= 0 && videoPacket) {
                    packet[1] = (byte) (packet[1] | 128);
                    lastChunk = true;
                }
                if (this.queue == null) {
                    return false;
                }
                // Adding 64999 modulo 65000 steps back to the number just written, since the
                // counter already advanced, e.g. counter 0 gives 64999.
                FrameBuffer packetBuf = new FrameBuffer(packet, (((videoPacket ? this.videoSeq : this.audioSeq) + 65000) - 1) % 65000, chunkKeyFrame, lastChunk, lastSlice);
                // The cast throws ClassCastException for any queue that is not a SenderQueue.
                SenderQueue senderQueue = (SenderQueue) this.queue;
                if (packetBuf.keyFrame) {
                    senderQueue.solveKeyFrame(false);
                }
                // Every 100 enqueued packets the counter resets, and in IPPP mode that also
                // triggers a load report independent of key frames.
                if (senderQueue.packetCounter.get() >= 100) {
                    if (senderQueue.ipppMode) {
                        senderQueue.solveKeyFrame(true);
                    }
                    senderQueue.packetCounter.set(0);
                }
                // Adding under the queue's lock and calling notifyAll wakes a sender waiting in
                // dequeue.
                synchronized (senderQueue.lock) {
                    senderQueue.packetList.add(packetBuf);
                    SenderQueue.logger.info("TorriNia-M-SenderQueue", "[" + senderQueue.mediaType + "] put Packet done, SenderQueueSize is " + senderQueue.packetList.size() + ", currPacket size is " + packetBuf.length);
                    senderQueue.lock.notifyAll();
                }
                senderQueue.packetCounter.incrementAndGet();
                chunkKeyFrame = false;
            }
            return true;
        }
        logger.debug("TorriNia-M-RtpPacketizer", "rtpPacketizer, pesPacket is null ");
        return false;
    }
}
