package torrinia.session;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.HandlerThread;

import app.encoder.ProjectionMode;
import app.log2.Logger;
import app.statemachine.TorriNiaStateMachine;
import app.usb.aoa.UsbConnectManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the projection sessions of this process, one per caller pid, together with the context,
 * the port handler and the screen-capture token they share, and passes their states on to the
 * USB link.
 */
public class TorriNiaManager {
    public static final Logger logger = Logger.getInstance();
    private static final String TAG = "TorriNia-TorriNiaManager";
    public static TorriNiaManager sInstance = null;
    public final DeviceManager deviceManager = new DeviceManager();
    /**
     * Concurrent so that createSession and removeSession work without a lock.
     */
    public final Map<Integer, TorriNiaSession> sessions = new ConcurrentHashMap<>();
    public Context context;
    public ChannelHandler handler;
    public MediaProjection mediaProjection;
    /**
     * Grows with every session and is never reused. The int wraps after 2^31-1 sessions.
     */
    public int sessionIndex = 0;

    public enum ConnectState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        PLAYING,
        PAUSED,
        CONNECTFAILED
    }

    /**
     * Synchronized, so threads calling at once get the same instance.
     */
    public synchronized static TorriNiaManager getInstance() {
        if (sInstance == null) {
            sInstance = new TorriNiaManager();
        }
        return sInstance;
    }

    /**
     * Makes a new session on its own looper thread for every connect, since a stopped session's
     * RTSP and RTCP threads cannot be started again. A session the pid had before is destroyed.
     */
    public TorriNiaSession createSession(int pid) {
        logger.info(TAG, "createSession pid " + pid);
        HandlerThread thread = new HandlerThread("TorriNiaSession-" + pid);
        // The thread must be started, or getLooper() has no looper to return.
        thread.start();
        TorriNiaSession session = new TorriNiaSession(this.context, thread.getLooper(), pid, this.sessionIndex++, this,
                this.handler);
        // The new session replaces the old one before the old one is destroyed, so the map never
        // holds a destroyed session.
        TorriNiaSession oldSession = this.sessions.put(pid, session);
        if (oldSession != null) {
            oldSession.destroy();
        }
        return session;
    }

    public void removeSession(int pid) {
        logger.info(TAG, "removeSession pid " + pid);
        TorriNiaSession session = this.sessions.remove(pid);
        if (session != null) {
            session.destroy();
        }
    }

    /**
     * Null when the pid has no session.
     */
    public TorriNiaStateMachine findConnection(int pid) {
        return this.sessions.get(pid);
    }

    /**
     * Playing marks the USB link as projecting; a failed or ended session clears it.
     */
    public void notifyState(int sessionId, DeviceInfo device, ConnectState state, int reason, ProjectionMode mode) {
        logger.info(TAG, "notifyState session " + sessionId + ", device " + device + ", state " + state + ", reason "
                + reason + ", mode " + mode);
        UsbConnectManager manager = UsbConnectManager.getInstance();
        // CONNECTING, CONNECTED and PAUSED leave the flag as it is. setProjecting is called only
        // when the flag would change.
        if (state == ConnectState.PLAYING) {
            if (!manager.projecting) {
                manager.setProjecting(true);
            }
        } else if (state == ConnectState.DISCONNECTED || state == ConnectState.CONNECTFAILED) {
            if (manager.projecting) {
                manager.setProjecting(false);
            }
        }
    }
}
