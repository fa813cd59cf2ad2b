/*
 * Static helpers for process names, display size, socket peer addresses, byte packing and dotted
 * IPv4 checks, each standing alone and logging through the shared Logger.
 */
package app.log2;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class NetworkUtils {
    public static Pattern IP_PATTERN = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");

    public static Logger log = Logger.getInstance();
    /**
     * Returns the text after the last dot of the matching process name, so
     * "com.example.app:remote" gives "app:remote". Pid 0, no matching process, or an empty name
     * all return the fixed default name.
     */
    public static String getProcessName(Context context, int pid) {
        if(pid == 0) {
            return "airSharing";
        } else {
            Iterator iterator = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();

            String processName = "airSharing";
            while(iterator.hasNext()) {
                Object item = iterator.next();
                if(!(item instanceof ActivityManager.RunningAppProcessInfo)) {
                    continue;
                }

                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo)item;
                if(pid == info.pid) {
                    processName = info.processName;
                    break;
                }
            }

            if(TextUtils.isEmpty(processName)) {
                return "airSharing";
            }

            processName = processName.lastIndexOf(".") == -1?processName:processName.substring(processName.lastIndexOf(".") + 1);
            return processName;
        }
    }
    /**
     * Real metrics cover the whole display, not just the area left after system decorations; with
     * no window manager the caller gets default-valued metrics.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null) {
            Log.e("UtilMethod", log.format("window manager is null"));
            return new DisplayMetrics();
        } else {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics;
        }
    }
    /**
     * Returns the peer's host address text, or an empty string for a null or unconnected socket, a
     * non-internet address, or one that is neither IPv4 nor IPv6. Only the illegal-socket case is
     * logged when DEBUG is off.
     */
    public static String getRemoteIp(Socket socket) {
        String remoteIp = "";
        if(socket != null && socket.isConnected()) {
            SocketAddress socketAddress = socket.getRemoteSocketAddress();
            if(socketAddress instanceof InetSocketAddress) {
                InetAddress address = ((InetSocketAddress)socketAddress).getAddress();
                if(address instanceof Inet4Address) {
                    remoteIp = address.getHostAddress();
                    log.info("UtilMethod", "getRemoteIp, we got an Inet4Address");
                } else if(address instanceof Inet6Address) {
                    remoteIp = address.getHostAddress();
                    log.info("UtilMethod", "getRemoteIp, we got an Inet6Address");
                } else {
                    log.info("UtilMethod", "ERROR: Not an IP address.");
                }
            } else {
                log.info("UtilMethod", "ERROR:Not an internet protocol socket.");
            }

            return remoteIp;
        } else {
            Log.e("UtilMethod", log.format("ERROR : getRemoteIp with illegal socket"));
            return "";
        }
    }

    /**
     * Packs most significant byte first: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four bytes of
     * -1.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte)(value >> 24 & 255), (byte)(value >> 16 & 255), (byte)(value >> 8 & 255), (byte)(value & 255)};
    }

    /**
     * Null or empty input returns false before the pattern runs; because the pattern is anchored
     * at both ends, find succeeds only when the whole string matches.
     */
    public static boolean isIpAddress(String ip) {
        if(TextUtils.isEmpty(ip)) {
            return false;
        } else {
            return IP_PATTERN.matcher(ip).find();
        }
    }
}
