/*
 * Runs the system ping command against one IP address on a dedicated handler thread and reads its
 * output for reply times, unreachable errors and the final round-trip summary. sendPingMessage
 * queues a request on the HandlerThread, and PingHandler then builds the command, starts the
 * process and starts two reader threads. One reader parses stdout line by line through
 * readPingOutput and pingResultCheck, and the other collects stderr for a single log entry.
 * Listener callbacks and notifyNetworkWeak therefore run on the stdout reader thread. Nothing is
 * ever pinged when localIp is null or when the debug flag is off.
 */
package app.net.ping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import torrinia.cast.format.MediaEventListener;
import app.log2.Logger;
import app.log2.NetworkUtils;
import app.log.AppLog;
import app.log.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTool {
    public static final Logger log = Logger.getInstance();

    /**
     * Read once when the class loads; when false, doPingOperate returns before running anything,
     * though sendPingMessage still queues messages.
     */
    public static final boolean debugEnabled =
            AppLog.getBoolean("IS_DEBUG_TORRINIA_AUTO_PING", false);

    /**
     * Event id passed to notifyNetworkWeak for every unreachable or weak-network case.
     */
    private static final int NETWORK_WEAK_MESSAGE = 3400;

    /**
     * Cap on characters held for one stdout line; a longer line ends reading of the output.
     */
    private static final int MAX_INPUT_BUFF_LEN = 512;

    /**
     * Cap on stderr characters collected before the error reader stops reading.
     */
    private static final int MAX_ERR_BUFF_LEN = 100000;

    /**
     * At most this many stdout lines are checked; the next line ends reading.
     */
    private static final int MAX_LINE_NUMBER = 100;

    /**
     * Converts the millisecond interval into the seconds that ping -i expects, e.g. 200 becomes
     * 0.2.
     */
    private static final int MULTIPLE_SECOND_TO_MILLISECOND = 1000;

    /**
     * The only message what value PingHandler acts on; sendPingMessage also uses it to drop
     * pending requests.
     */
    private static final int PING_MESSAGE = 103;

    /**
     * Matches a per-reply fragment such as "time=0.845 ms", with group 1 holding the number.
     */
    public static final Pattern timePattern =
            Pattern.compile("time=([0-9]+\\.?[0-9]+) ms", Pattern.CASE_INSENSITIVE);

    public static final Pattern netUnreachablePattern =
            Pattern.compile("Destination Net Unreachable", Pattern.CASE_INSENSITIVE);

    public static final Pattern hostUnreachablePattern =
            Pattern.compile("Destination Host Unreachable", Pattern.CASE_INSENSITIVE);

    public static final Pattern networkUnreachablePattern =
            Pattern.compile("Network is unreachable", Pattern.CASE_INSENSITIVE);

    /**
     * Matches a summary such as "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms"; groups 1 to 4 are
     * min, avg, max and mdev, and each needs a decimal point.
     */
    public static final Pattern rttSummaryPattern = Pattern.compile(
            "rtt\\s+min\\/avg\\/max\\/mdev\\s+=\\s+(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\s+ms");

    public final HandlerThread handlerThread;

    public final PingHandler handler;

    /**
     * Stays null when the constructor gets something that is not an IP address; sendPingMessage
     * and doPingOperate both return early in that case.
     */
    public String localIp = null;

    /**
     * Read on the stdout reader thread, so it may change while a ping runs.
     */
    public MediaEventListener listener = null;


    public PingTool(String ip) {
        log.debug("TorriNia-T-PingTool", "PingTool Constructor in");

        // An invalid address only logs; the handler thread is still created and started below.
        if (!NetworkUtils.isIpAddress(ip)) {
            Log.e("TorriNia-T-PingTool",
                    log.format("ERROR : PingTool Constructor in"
                            + ", localIp is illegal"));
        } else {
            localIp = ip;
        }

        handlerThread = new HandlerThread("PingThread");
        // The thread must be started before getLooper, which waits for the thread's looper to be
        // ready.
        handlerThread.start();
        handler = new PingHandler(handlerThread.getLooper());

        log.debug("TorriNia-T-PingTool", "PingTool Constructor out");
    }

    /**
     * Reads one character at a time into linBuff and checks each completed line. It stops at end
     * of stream, on a true from pingResultCheck, on the 101st line, or when 512 characters pile up
     * without a line end.
     */
    public static void readPingOutput
            (
                    PingTool pingTool, BufferedReader r, StringBuilder linBuff
            )
            throws IOException {
        int current;
        int line_number = 0;
        boolean retStyle;

        while ((current = r.read()) != -1) {
            linBuff.append((char) current);

            // A line ends only when a single character equals the platform separator, which is
            // "\n" on Android.
            if ((String.valueOf((char) current)).equals(
                    System.lineSeparator())) {
                line_number++;
                if (line_number > MAX_LINE_NUMBER) {
                    Log.e("TorriNia-T-PingTool",
                            log.format("ERROR : doPingOperate InputStream read"
                                    + " too many lines"));
                    break;
                }

                String line_Buff = linBuff.toString();
                retStyle = pingTool.pingResultCheck(line_Buff);
                if (retStyle) {
                    break;
                }

                // Cleared only after a line that did not end reading, so after a break the buffer
                // still holds the last text.
                linBuff.setLength(0);
            }

            // Checked after every character; a line ending at or under 511 characters is cleared
            // first, while 512 characters with no separator stops reading.
            if (linBuff.length() >= MAX_INPUT_BUFF_LEN) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "ERROR : doPingOperate InputStream read too long"));
                break;
            }

        }
    }

    // Returns true once the rtt summary line has been handled and reading can stop.
    private boolean pingResultCheck(String line_Buff) {
        if (line_Buff == null || "".equals(line_Buff)) {
            return false;
        }

        try {
            // Reply lines are tested first and return at once, so they never reach the summary
            // check below.
            Matcher timeMatcher = timePattern.matcher(line_Buff);
            if (timeMatcher.find()) {
                // A slow reply, e.g. time=62.1 ms, is only logged and does not notify anyone.
                if (Double.parseDouble(timeMatcher.group(1)) >= 50.0) {
                    Log.e("TorriNia-T-PingTool", log.format(
                            "NOTICE : Bad rtt time : " + timeMatcher.group()));
                }
                return false;
            }

            Matcher netMatcher = netUnreachablePattern.matcher(line_Buff);
            if (netMatcher.find()) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "NOTICE : PingResult : " + netMatcher.group()));
                // Copies the field once so a concurrent change between the null check and the call
                // cannot null it out.
                MediaEventListener marker = listener;
                if (marker != null) {
                    marker.onLocalNetworkUnreachable();
                }
                // Returning false keeps reading, so repeated unreachable lines notify again each
                // time.
                notifyNetworkWeak(NETWORK_WEAK_MESSAGE, "LOCALNETWORK_UNREACHABLE");
                return false;
            }

            Matcher hostMatcher = hostUnreachablePattern.matcher(line_Buff);
            if (hostMatcher.find()) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "NOTICE : PingResult : " + hostMatcher.group()));
                MediaEventListener marker = listener;
                if (marker != null) {
                    marker.onHostNetworkUnreachable();
                }
                notifyNetworkWeak(NETWORK_WEAK_MESSAGE, "HOSTNETWORK_UNREACHABLE");
                return false;
            }

            Matcher networkMatcher = networkUnreachablePattern.matcher(line_Buff);
            if (networkMatcher.find()) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "NOTICE : PingResult : " + networkMatcher.group()));
                MediaEventListener marker = listener;
                if (marker != null) {
                    marker.onNetworkUnreachable();
                }
                notifyNetworkWeak(NETWORK_WEAK_MESSAGE, "NETWORK_UNREACHABLE");
                return false;
            }

            // Any line that matches none of the patterns is ignored and reading continues.
            Matcher rttMatcher = rttSummaryPattern.matcher(line_Buff);
            if (!rttMatcher.find()) {
                return false;
            }

            double avg = Double.parseDouble(rttMatcher.group(2));
            double mdev = Double.parseDouble(rttMatcher.group(4));
            // Classification by average and mdev: avg 5.0 is good, avg 20.0 is normal, avg 35.0
            // with mdev 12.0 is bad and notifies, and avg 35.0 with mdev 4.0 is only logged.
            if (avg < 10.0) {
                Log.i("TorriNia-T-PingTool", log.format("NOTICE : PingResult : "
                        + rttMatcher.group() + ", network is good"));
            } else if (avg < 30.0) {
                Log.i("TorriNia-T-PingTool", log.format("NOTICE : PingResult : "
                        + rttMatcher.group() + ", network is normal"));
            } else if (avg >= 30.0 && mdev >= 10.0) {
                Log.e("TorriNia-T-PingTool", log.format("NOTICE : PingResult : "
                        + rttMatcher.group() + ", network is bad"));
                notifyNetworkWeak(NETWORK_WEAK_MESSAGE, "NETWORK_WEAK");
            } else {
                Log.i("TorriNia-T-PingTool", log.format("NOTICE : PingResult : "
                        + rttMatcher.group()));
            }
            // Any matched summary ends reading, whatever class it falls into.
            return true;
        } catch (IllegalStateException | IndexOutOfBoundsException | NumberFormatException e) {
            LogUtil.logError(e,
                    LogUtil.newBuilder("ERROR : PingResultCheck Exception : "),
                    log, "TorriNia-T-PingTool");
            return false;
        }
    }

    /**
     * Only logs the event id and type; it does not call the listener.
     */
    public final void notifyNetworkWeak(int network, String mode) {
        log.debug("TorriNia-T-PingTool", "notifyP2pNetworkWeak in, "
                + "eventId is " + network + ", eventType is " + mode);
    }

    /**
     * 发送ping消息
     *
     * @param count 次数
     * @param time  间隔
     */
    public void sendPingMessage(int count, int time) {
        if (localIp == null) {
            return;
        }

        // Only counts from 1 to 60 are accepted; the interval is passed on unchecked.
        if (count <= 0 || count > 60) {
            return;
        }

        // Drops any request still queued so only the latest waits, but a ping already running is
        // not stopped.
        handler.removeMessages(PING_MESSAGE);
        // Count travels in arg1 and interval in milliseconds in arg2.
        Message msg = handler.obtainMessage(PING_MESSAGE, count, time);
        handler.sendMessage(msg);
    }

    /**
     * Static because it needs no PingTool state; it collects all stderr text and logs it once at
     * the end.
     */
    public static class PingErrorReader extends Thread {
        public final InputStream errorStream;

        public PingErrorReader(InputStream error) {
            super("ErrorStreamReaderThread");
            errorStream = error;
        }

        @Override
        public void run() {
            if (errorStream == null) {
                return;
            }
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(errorStream,
                            StandardCharsets.UTF_8));

            StringBuilder linBuff = new StringBuilder(256);
            int current;

            try {
                while ((current = r.read()) != -1) {
                    linBuff.append((char) current);
                    // Stops at 100000 characters and leaves the rest of the stream unread.
                    if (linBuff.length() >= MAX_ERR_BUFF_LEN) {
                        Log.e("TorriNia-T-PingTool", log.format(
                                "ERROR : doPingOperate ErrorStream read "
                                        + "too long"));
                        break;
                    }
                }
            } catch (IOException ioException) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "ERROR : doPingOperate errorStream read Exception"));
            } finally {
                try {
                    // Runs in finally, so text read before an IOException is still logged.
                    if (linBuff.length() > 0) {
                        Log.e("TorriNia-T-PingTool", log.format(
                                "ERROR : doPingOperate errorStream : "
                                        + linBuff.toString()));
                    }

                    r.close();
                    errorStream.close();
                } catch (IOException ioException1) {
                    Log.e("TorriNia-T-PingTool", log.format(
                            "ERROR : doPingOperate close errorStream Exception"));
                }
            }
        }
    }

    /**
     * Inner class because readPingOutput needs PingTool.this to reach pingResultCheck and the
     * listener.
     */
    public class PingOutputReader extends Thread {
        public final InputStream inputStream;

        public PingOutputReader(InputStream input) {
            super("InputStreamReaderThread");
            inputStream = input;
        }

        @Override
        public void run() {
            if (inputStream == null) {
                return;
            }
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            );

            StringBuilder linBuff = new StringBuilder(256);

            try {
                // Returns as soon as a stop condition is met, after which both streams are closed.
                readPingOutput(PingTool.this, r, linBuff);
            } catch (IOException ioException) {
                Log.e("TorriNia-T-PingTool", log.format(
                        "ERROR : doPingOperate InputStream read Exception"));
            } finally {
                try {
                    r.close();
                    inputStream.close();
                } catch (IOException ioException2) {
                    Log.e("TorriNia-T-PingTool", log.format(
                            "ERROR : doPingOperate close errorStream Exception"));
                }
            }
        }
    }

    public class PingHandler
            extends Handler {
        public PingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != PING_MESSAGE) {
                Log.e("TorriNia-T-PingTool",
                        log.format("ERROR : unknown msg : " + msg.what));
                return;
            }

            // arg1 carries the count and arg2 the interval in milliseconds.
            doPingOperate(msg.arg1, msg.arg2);
        }

        private void doPingOperate(int count, int time) {
            if (localIp == null) {
                return;
            }

            if (!debugEnabled) {
                return;
            }

            StringBuilder pingCmd = new StringBuilder();
            // For count 5 and time 200 the command is "ping -c 5 -i 0.2 " followed by localIp.
            pingCmd.append("ping")
                    .append(" -c ")
                    .append(count)
                    .append(" -i ")
                    .append((double) time * 1.0 / MULTIPLE_SECOND_TO_MILLISECOND)
                    .append(" ")
                    .append(localIp);
            String cmd = pingCmd.toString();

            Process ps = null;

            try {
                // exec splits the string on whitespace and runs ping directly, without a shell.
                ps = Runtime.getRuntime().exec(cmd);
                Thread t1 = new PingOutputReader(ps.getInputStream());
                t1.start();
                Thread t2 = new PingErrorReader(ps.getErrorStream());
                t2.start();
                // Waits only for the stdout reader; the stderr reader is not joined. While
                // waiting, this handler thread blocks, so newer requests queue behind it.
                t1.join();
            } catch (RuntimeException | IOException | InterruptedException e) {
                Log.e("TorriNia-T-PingTool",
                        log.format("ERROR : doPingOperate Exception"));
            } finally {
                if (ps != null) {
                    // Kills the process once stdout reading ends, even if the line cap or length
                    // cap ended reading before ping finished.
                    ps.destroy();
                }
            }
        }
    }
}
