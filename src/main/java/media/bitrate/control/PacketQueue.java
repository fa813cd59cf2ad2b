/*
 * Queue-wide constants: a drop-frame switch read once through AppLog, default false, and a
 * millisecond time unit.
 */
package media.bitrate.control;

import app.log.AppLog;

import java.util.concurrent.TimeUnit;

public interface PacketQueue {
    boolean dropFrame = AppLog.getBoolean("IS_DROP_FRAME", false);
    TimeUnit timeUnit = TimeUnit.MILLISECONDS;
}
