/*
 * Runs one cast session from the sending side as a hierarchical state machine, with DefaultState
 * at the root and ConnectedState as the parent of AppStreamState, PausedState and PlayingState. A
 * connect request starts an RTSP server in DisconnectedState. ConnectingState answers the sink's
 * SETUP by opening the media, remote-control and RTCP ports, and once media (and remote control,
 * if its port bound) reports success it builds the encoders and enters PausedState. Play and pause
 * requests then move between PausedState and PlayingState, which suspend or resume the encoders
 * and senders. A disconnect (message 14) is deferred into DisconnectingState, which stops every
 * part and returns to DisconnectedState. The inner listener classes turn media, remote-control,
 * RTCP and RTSP events into commands for the machine, and updateState reports codes 100 to 104 to
 * the TorriNiaManager callback, skipping repeats.
 */
package torrinia.session;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.huawei.android.airsharing.torrinia.media.sender.FtSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
import com.torrinia.cast.sdk.api.CastRequest;
import app.encoder.ProjectionMode;
import com.torrinia.cast.sdk.api.RepeatMode;
import torrinia.cast.format.MediaEventListener;
import torrinia.cast.format.CastMediaFormats;
import torrinia.cast.format.MediaManager;
import media.encoder.audio.AudioEncoder;
import media.encoder.audio.AudioInputFeeder;
import media.encoder.audio.AudioOutputDrainer;
import app.torrinia.display.FloatUtil;
import app.torrinia.display.VideoEncoder;
import app.net.ping.PingTool;
import media.bitrate.control.BitrateFpsManager;
import media.bitrate.control.PacketQueue;
import media.bitrate.control.RtpPacketizer;
import media.bitrate.control.SenderQueue;
import media.bitrate.control.SendQueueListener;
import app.torrinia.sender.AcceptThread;
import app.torrinia.sender.FrameSendRunnable;
import app.torrinia.sender.TorriNiaSender;
import app.torrinia.sender.SenderManager;
import app.torrinia.sender.TcpSender;
import app.player.control.PlayerControlServer;
import app.remote.control.RemoteControlServer;
import app.remote.control.MultiPathPolicy;
import app.remote.control.RemoteControlCallback;
import app.network.RtspErrorListener;
import app.network.NetworkListener;
import rtcp.sync.RtcpController;
import rtcp.sync.RtspSession;
import app.rtsp.RtspHelper;
import app.rtsp.RtspNetManager;
import app.rtsp.StreamParams;
import app.statemachine.TorriNiaStateMachine;
import app.statemachine.State;
import app.log2.Logger;
import app.log2.NetworkUtils;

public class TorriNiaSession extends TorriNiaStateMachine {
    private static final String LOG_TAG = "TorriNia-TorriNiaSession";
    /**
     * Static, so every session instance and all of its inner states write through this one Logger.
     */
    public static Logger log = Logger.getInstance();
    /**
     * The device of the current connection. DisconnectedState sets it once the RTSP server has a
     * port, and clears it on entry unless its deviceType is 7. Setup, remote control and RTCP all
     * read its IPs and session key, so it must be non-null from ConnectingState onward.
     */
    public DeviceInfo device;
    /**
     * Negotiated format built from the sink's SETUP parameters in ConnectingState. The
     * remote-control setup reads the video width and height from it straight afterwards.
     */
    public CastMediaFormats mediaFormat;
    /**
     * Feature ids this source advertises. The constructor adds 1, 101, 102 and 103, and each
     * connect copies them into the outgoing StreamParams. The sink's own set is checked separately
     * with containsFeature.
     */
    public Set<Integer> featureSet = new HashSet<>();
    /**
     * Last state code given to updateState. It starts at 100 (STATE_DISCONNECTED), so the first
     * 100 report, made on entering DisconnectedState, is swallowed as a repeat.
     */
    public int state = 100;
    /**
     * One object per state. addState registers these exact references in the constructor, and
     * every transitionTo call uses the same fields, so they must not be reassigned after
     * construction.
     */
    public State defaultState = new DefaultState();
    public State disconnectedState = new DisconnectedState();
    public State connectingState = new ConnectingState();
    public State connectedState = new ConnectedState();
    public State pausedState = new PausedState();
    public State playingState = new PlayingState();
    public State appStreamState = new AppStreamState();
    public State disconnectingState = new DisconnectingState();
    public MultiPathPolicy multiPathPolicy = new MultiPathPolicy();
    /**
     * When true, SETUP starts the RTCP server and sends its port to the sink as rtcp_port. When
     * false, the port sent stays 0.
     */
    public boolean rtcpEnabled = true;
    /**
     * Mode of the current connection. It is reset from MSG_CONNECT's arg1 on every connect (1
     * gives MEDIA_RESOURCE, anything else MIRROR) and sent with every state notification. Only in
     * MEDIA_RESOURCE does a peer-ready message lead to AppStreamState.
     */
    public ProjectionMode projectionMode = ProjectionMode.MIRROR;
    /**
     * Copied from the connecting device. The advertised params use it to pick 60 fps for type 5
     * and 30 for the rest.
     */
    public int deviceType = 0;
    public Context context;
    /**
     * Identifies this session in every TorriNiaManager callback and in the names of all states
     * except ConnectingState.
     */
    public final int sessionId;
    public TorriNiaManager sessionCallback;
    /**
     * Receives port notices for the link to the sink: what 0 carries the RTSP server port in arg1,
     * and what 1 carries a Bundle with tsPort, rcPort and cpPort. It is also handed to the
     * RtspSession. When it is null, both notices are skipped.
     */
    public ChannelHandler clientHandler;
    /**
     * Device registry taken from the manager. connectDevice locks on it while adding, and the
     * failure and disconnect paths remove the current device from it.
     */
    public DeviceManager deviceManager;
    /**
     * These parts are created once in the constructor and reused across connections. Each SETUP
     * configures them again, and the failure and disconnect paths call stop on them.
     */
    public MediaManager mediaManager;
    public RemoteControlServer remoteControlServer;
    public RtspSession rtspController;
    public RtcpController rtcpController;
    public PlayerControlServer playerControlServer;

    /**
     * Builds the parts, each wired to one inner listener class so that its events come back as
     * commands. It then registers the state tree and enters DisconnectedState. index only names
     * the machine, while sessionId goes into callbacks. callback must be non-null because its
     * deviceManager is read here.
     */
    public TorriNiaSession(Context context, Looper looper, int sessionId, int index, TorriNiaManager callback, ChannelHandler client) {
        super(looper, "TorriNia-" + index);
        this.context = context;
        this.sessionId = sessionId;
        this.sessionCallback = callback;
        this.clientHandler = client;
        this.deviceManager = callback.deviceManager;
        this.mediaManager = new MediaManager(context, new MediaEventHandler());
        this.remoteControlServer = new RemoteControlServer(context, new RemoteControlCallbackImpl());
        this.rtspController = new RtspSession(new RtspErrorHandler(), this.clientHandler);
        this.rtcpController = new RtcpController(new RtpStatusAdapter());
        this.playerControlServer = new PlayerControlServer(context, this.rtspController);
        // ConnectingState checks the sink's own set for 102 to switch to the longer keep-alive
        // timing.
        this.featureSet.add(1);
        this.featureSet.add(101);
        this.featureSet.add(102);
        this.featureSet.add(103);
        // The parent links decide fallback: a message a child returns false for goes to its
        // parent. PlayingState, PausedState and AppStreamState therefore share ConnectedState's
        // handling of disconnect (14) and latency (16). DefaultState, which returns true for
        // everything, absorbs what remains.
        addState(this.defaultState, null);
        addState(this.disconnectedState, this.defaultState);
        addState(this.connectingState, this.defaultState);
        addState(this.connectedState, this.defaultState);
        addState(this.appStreamState, this.connectedState);
        addState(this.pausedState, this.connectedState);
        addState(this.playingState, this.connectedState);
        addState(this.disconnectingState, this.defaultState);
        // Start in the disconnected state: push its parent chain and enter it.
        State initialState = this.disconnectedState;
        // If the initial state was never added, only an error is logged and no state is entered.
        TorriNiaStateMachine.StateInfo stateInfo = stateInfoMap.get(initialState);
        if (stateInfo == null) {
            logError("state not found " + initialState);
        } else {
            // Walks from DisconnectedState up through each parent to DefaultState, collecting
            // every StateInfo before the stack is built and the enter methods run from index 0.
            for (; stateInfo != null; stateInfo = stateInfo.parent) {
                tempStateStack.add(stateInfo);
            }
            moveTempStackToStateStack();
            // DisconnectedState.onEnter sees a null device at this point, so nothing is reported
            // to the manager during construction.
            invokeEnterMethods(0);
        }
        // The package-name check only logs. An empty name does not stop construction.
        String packageName = this.context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            Log.e("TorriNia-MultiPathPolicy", MultiPathPolicy.logger.format("ERROR : param is empty"));
        }
    }

    /**
     * Reports straight to the manager without touching the state field, so nothing is filtered as
     * a repeat. It is used for CONNECTFAILED, which has no state code in updateState.
     */
    public static void notifySessionCallback(TorriNiaSession session, DeviceInfo device, TorriNiaManager.ConnectState state, int failReason) {
        session.sessionCallback.notifyState(session.sessionId, device, state, failReason, session.projectionMode);
    }

    /**
     * Shorthand for updateState on the current device with reason 0, so the same repeat filter
     * applies.
     */
    public static void sendStateChange(TorriNiaSession session, int stateValue) {
        session.updateState(session.device, stateValue, 0);
    }

    /**
     * Only writes a debug line with the process name from NetworkUtils and the reason. Nothing is
     * sent to the manager.
     */
    public static void reportConnectFailure(TorriNiaSession session, FailReason reason, DeviceInfo devInfo) {
        String reportContent = NetworkUtils.getProcessName(session.context, session.sessionId);
        log.debug(LOG_TAG, "updateTorriNiaConnectFailedReporter " + reportContent + " reason " + reason);
    }

    /**
     * Accepts a connect only from DisconnectedState and returns false otherwise. A true result
     * means only that the request was queued; the outcome arrives later through the manager
     * callback. The mode travels as its ordinal in arg1, which DisconnectedState reads as
     * MEDIA_RESOURCE only when it equals 1.
     */
    public boolean connectDevice(DeviceInfo deviceInfo, ProjectionMode mode) {
        log.debug(LOG_TAG, "connectDevice: " + deviceInfo + ", state: " + getCurrentStateName() + ", projectionMode: " + mode);
        if (!(getCurrentState() instanceof DisconnectedState)) {
            Log.e(LOG_TAG, log.format("connectDevice return directly."));
            return false;
        }
        DeviceManager deviceManager2 = this.deviceManager;
        // The registry is shared through the manager, hence the lock. An entry already stored
        // under the same deviceId is kept, not replaced.
        synchronized (deviceManager2) {
            String deviceId = deviceInfo.deviceId;
            // A device with a null id is not registered, but the connect message below is still
            // sent.
            if (deviceId == null) {
                Log.e("TorriNia-DeviceManager", DeviceManager.LOG.format("device is null!!"));
            } else if (!deviceManager2.devices.containsKey(deviceId)) {
                deviceManager2.devices.put(deviceInfo.deviceId, deviceInfo);
            }
        }
        // MSG_CONNECT (1) carries the mode ordinal in arg1 and the DeviceInfo in obj.
        sendMessage(obtainMessage(1, mode.ordinal(), 0, deviceInfo));
        return true;
    }

    /**
     * Queues command -1 first, which getMessageName logs as "unknown -1" and which DefaultState
     * absorbs if nothing else does. It then stops media, RTCP and player control directly on the
     * caller's thread and requests DisconnectedState, whose entry reports 100 if the last code
     * differed.
     */
    public void destroy() {
        log.debug(LOG_TAG, "destroy");
        logMsg("terminated start.");
        sendCommand(-1);
        this.mediaManager.stop();
        this.rtcpController.stop();
        this.playerControlServer.stop();
        transitionTo(this.disconnectedState);
    }

    /**
     * True from ConnectingState through all the streaming states. False in DisconnectedState and
     * DisconnectingState.
     */
    public boolean isSessionActive() {
        return isStreamingState() || (getCurrentState() instanceof ConnectingState);
    }

    /**
     * Logs the code's name, then reports to the manager only when the code differs from the last
     * one and a callback exists. The mapping is 100 DISCONNECTED, 101 CONNECTING, 102 CONNECTED,
     * 103 PLAYING and 104 PAUSED, and 102 also logs a success line with the process name. For
     * example, two PausedState entries in a row report PAUSED once.
     */
    public final void updateState(DeviceInfo device2, int newState, int reason) {
        String stateInfo;
        Logger logger = log;
        StringBuilder sb = new StringBuilder("send state ");
        switch (newState) {
            case 100:
                stateInfo = "STATE_DISCONNECTED";
                break;
            case 101:
                stateInfo = "STATE_CONNECTING";
                break;
            case 102:
                stateInfo = "STATE_CONNECTED";
                break;
            case 103:
                stateInfo = "STATE_PLAYING";
                break;
            case 104:
                stateInfo = "STATE_PAUSED";
                break;
            case 105:
                stateInfo = "STATE_DISCONNECTING";
                break;
            default:
                stateInfo = "unknown " + newState;
                break;
        }
        logger.debug(LOG_TAG, sb.append(stateInfo).toString());
        // An equal code returns before state is written. A repeated 103 from a second PlayingState
        // entry therefore reaches no one.
        if (this.state == newState || this.sessionCallback == null) {
            return;
        }
        TorriNiaManager.ConnectState outState;
        // Written before the mapping, so 105 (DISCONNECTING) and unknown codes are remembered even
        // though the default branch returns without notifying. A following 100 therefore still
        // counts as a change and is reported.
        this.state = newState;
        switch (newState) {
            case 100:
                outState = TorriNiaManager.ConnectState.DISCONNECTED;
                break;
            case 101:
                outState = TorriNiaManager.ConnectState.CONNECTING;
                break;
            case 102:
                String reportContent = NetworkUtils.getProcessName(this.context, this.sessionId);
                log.debug(LOG_TAG, "updateTorriNiaConnectSuccessReporter " + reportContent);
                outState = TorriNiaManager.ConnectState.CONNECTED;
                break;
            case 103:
                outState = TorriNiaManager.ConnectState.PLAYING;
                break;
            case 104:
                outState = TorriNiaManager.ConnectState.PAUSED;
                break;
            default:
                return;
        }
        // Each report carries the current projectionMode, so a mode set by a connect request is
        // visible to the manager from CONNECTING on.
        this.sessionCallback.notifyState(this.sessionId, device2, outState, reason, this.projectionMode);
    }

    /**
     * Names message codes for log lines. Codes 1 to 6, 14, 15, 17 to 19, 24 and 28 are named here,
     * and anything else goes to getExtendedMessageName. A code neither method knows becomes
     * "unknown " plus the number, for example "unknown -1".
     */
    @Override
    public String getMessageName(int messageValue) {
        switch (messageValue) {
            case 1:
                return "MSG_CONNECT";
            case 2:
                return "MSG_SETUP";
            case 3:
                return "MSG_SETUP_SUCCESS";
            case 4:
                return "MSG_SETUP_FAILED";
            case 5:
                return "MSG_SETUP_DONE";
            case 6:
                return "MSG_PEER_RENDER_READY";
            default:
                switch (messageValue) {
                    case 14:
                        return "MSG_DISCONNECT";
                    case 15:
                        return "MSG_CONNECT_TIMEOUT";
                    case 17:
                        return "MSG_PROCESS_TRIGGER_REQ";
                    case 18:
                        return "MSG_START_DISCOVERY";
                    case 19:
                        return "MSG_STOP_DISCOVERY";
                    default:
                        if (messageValue != 24) {
                            if (messageValue != 28) {
                                String name = getExtendedMessageName(messageValue);
                                return TextUtils.isEmpty(name) ? "unknown " + messageValue : name;
                            }
                            return "MSG_RESIZE_SOURCE_DISPLAY";
                        }
                        return "MSG_DISCOVERY_RETRY";
                }
        }
    }

    /**
     * Names play, pause and cast-control codes, returning an empty string for any other code.
     * ConnectingState defers exactly the codes this method names, so adding a case here also
     * changes what that state holds back until it has connected.
     */
    public final String getExtendedMessageName(int messageValue) {
        switch (messageValue) {
            case 7:
                return "MSG_PLAY";
            case 8:
                return "MSG_PAUSE";
            case 10:
                return "MSG_PLAY_REQ";
            case 11:
                return "MSG_PLAY_RSP";
            case 12:
                return "MSG_PAUSE_REQ";
            case 13:
                return "MSG_PAUSE_RSP";
            default:
                switch (messageValue) {
                    case 50:
                        return "MSG_CAST_PLAY";
                    case 51:
                        return "MSG_CAST_STOP";
                    case 52:
                        return "MSG_CAST_PAUSE";
                    case 53:
                        return "MSG_CAST_RESUME";
                    default:
                        switch (messageValue) {
                            case 55:
                                return "MSG_CAST_SEEK";
                            case 56:
                                return "MSG_CAST_SET_VOLUME";
                            case 57:
                                return "MSG_CAST_PREVIOUS";
                            case 58:
                                return "MSG_CAST_NEXT";
                            case 59:
                                return "MSG_CAST_SET_REPEAT_MODE";
                            case 60:
                                return "MSG_CAST_PLAY_MEDIA_ITEM";
                            case 61:
                                return "MSG_CAST_SET_VOLUME_MUTE";
                            case 62:
                                return "MSG_CAST_UPDATE_PLAY_INFO";
                            default:
                                return "";
                        }
                }
        }
    }

    /**
     * Counts ConnectedState and all three of its child states as streaming, but not
     * ConnectingState.
     */
    public boolean isStreamingState() {
        return (getCurrentState() instanceof PlayingState) || (getCurrentState() instanceof PausedState) || (getCurrentState() instanceof ConnectedState) || (getCurrentState() instanceof AppStreamState);
    }

    /**
     * An empty set returns false before any lookup; featureId is boxed to Integer for contains.
     */
    public final boolean containsFeature(Set<Integer> dstFeatureSet, int featureId) {
        return !dstFeatureSet.isEmpty() && dstFeatureSet.contains(featureId);
    }

    /**
     * Holding state for teardown. ConnectingState and ConnectedState defer message 14 before
     * moving here, so that same 14 is handled here and finishes the disconnect. Any other message
     * falls to DefaultState.
     */
    public class DisconnectingState extends State {
        public DisconnectingState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "DisconnectingState");
        }

        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "DisconnectingState enter.");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean handled;
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, " DisconnectingState " + TorriNiaSession.this.getMessageName(message.what));
            switch (message.what) {
                // Stops media, RTCP and player control, then removes the device while this.device
                // still holds it. DisconnectedState.onEnter reports 100 next and may clear the
                // field.
                case 14:
                    TorriNiaSession.this.mediaManager.stop();
                    TorriNiaSession.this.rtcpController.stop();
                    TorriNiaSession.this.playerControlServer.stop();
                    TorriNiaSession.this.deviceManager.removeDevice(TorriNiaSession.this.device);
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectedState);
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * State for MEDIA_RESOURCE mode once the peer player is ready. It takes cast-control messages
     * 50 to 62, where arg1 is the calling process id. Each one becomes a JSON command from
     * buildCmdTimeJson with a CONTROLER_ACTION_TYPE. Unknown messages go up to ConnectedState.
     */
    public class AppStreamState extends State {
        public AppStreamState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "AppStreamState");
        }

        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "AppStreamState enter.");
        }

        @Override
        public void onExit() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "AppStreamState exit.");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean handled = false;
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, " AppStreamState " + TorriNiaSession.this.getMessageName(message.what));
            int i2 = message.what;
            // Shared log text for commands whose caller fails the isCurrentCmd check.
            String str = "callingPid is invalid";
            switch (i2) {
                // CAST_PLAY claims the session for the caller. A different non-zero current pid is
                // only logged, then replaced by callingPid, and the media type comes from the
                // request. handled is true even when obj is not a CastRequest, so such a message
                // is dropped here without reaching a parent.
                case 50:
                    handled = true;
                    if (message.obj instanceof CastRequest) {
                        PlayerControlServer playerControlServer = TorriNiaSession.this.playerControlServer;
                        int callingPid = message.arg1;
                        CastRequest action = (CastRequest) message.obj;
                        Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlay in, callingPid: " + callingPid));
                        int currentPid = playerControlServer.currentCmdId;
                        if (currentPid != 0 && currentPid != callingPid) {
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("notifyProjectionPreempted in, currPid: " + currentPid + ", callingPid: " + callingPid));
                        }
                        // The media type is stored before the pid, so both reflect the newest play
                        // request even if building the JSON then throws.
                        playerControlServer.mediaType = action.mediaType;
                        Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("mPlayMediaType: " + playerControlServer.mediaType.toString()));
                        playerControlServer.currentCmdId = callingPid;
                        try {
                            JSONObject timeStamp = playerControlServer.buildCmdTimeJson();
                            timeStamp.put("CONTROLER_ACTION_TYPE", "CAST_PLAY");
                            timeStamp.put("CONTROLER_ACTION_HEAD", action.head);
                            // Only the play body passes through convertMediaUrls.
                            // CAST_UPDATE_PLAY_INFO puts its body in unchanged.
                            timeStamp.put("CONTROLER_ACTION_BODY", playerControlServer.convertMediaUrls(action.body));
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlay Json head: " + action.head.toString()));
                        } catch (JSONException e2) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlay failed throw JSONException"));
                        }
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castPlay failed at app stream state."));
                    }
                    break;
                // From here on, each command passes the caller's pid to isCurrentCmd and builds
                // its JSON only when that check passes. A JSONException is logged, and the message
                // still counts as handled.
                case 51:
                    handled = true;
                    PlayerControlServer playerControlServer2 = TorriNiaSession.this.playerControlServer;
                    int callingPid2 = message.arg1;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castStop in, callingPid: " + callingPid2));
                    if (!playerControlServer2.isCurrentCmd(callingPid2)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp2 = playerControlServer2.buildCmdTimeJson();
                            timeStamp2.put("CONTROLER_ACTION_TYPE", "CAST_STOP");
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castStop Json: " + timeStamp2.toString()));
                        } catch (JSONException e3) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castStop failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castStop failed at app stream state."));
                    break;
                case 52:
                    handled = true;
                    PlayerControlServer playerControlServer3 = TorriNiaSession.this.playerControlServer;
                    int callingPid3 = message.arg1;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPause in, callingPid: " + callingPid3));
                    if (!playerControlServer3.isCurrentCmd(callingPid3)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp3 = playerControlServer3.buildCmdTimeJson();
                            timeStamp3.put("CONTROLER_ACTION_TYPE", "CAST_PAUSE");
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPause Json: " + timeStamp3.toString()));
                        } catch (JSONException e4) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPause failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castPause failed at app stream state."));
                    break;
                case 53:
                    handled = true;
                    PlayerControlServer playerControlServer4 = TorriNiaSession.this.playerControlServer;
                    int callingPid4 = message.arg1;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castResume in, callingPid: " + callingPid4));
                    if (!playerControlServer4.isCurrentCmd(callingPid4)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp4 = playerControlServer4.buildCmdTimeJson();
                            timeStamp4.put("CONTROLER_ACTION_TYPE", "CAST_RESUME");
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castResume Json: " + timeStamp4.toString()));
                        } catch (JSONException e5) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castResume failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castResume failed at app stream state."));
                    break;
                // arg2 carries the target seek position, stored under
                // CONTROLER_ACTION_PARAMETER_SEEK_POSITION.
                case 55:
                    handled = true;
                    PlayerControlServer playerControlServer5 = TorriNiaSession.this.playerControlServer;
                    int callingPid5 = message.arg1;
                    int targetPosition = message.arg2;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSeekTo in, callingPid: " + callingPid5 + ", targetPosition: " + targetPosition));
                    if (!playerControlServer5.isCurrentCmd(callingPid5)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp5 = playerControlServer5.buildCmdTimeJson();
                            timeStamp5.put("CONTROLER_ACTION_TYPE", "CAST_SEEK");
                            timeStamp5.put("CONTROLER_ACTION_PARAMETER_SEEK_POSITION", targetPosition);
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSeekTo Json: " + timeStamp5.toString()));
                        } catch (JSONException e6) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSeek failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castSeekTo failed at app stream state."));
                    break;
                // arg2 carries the volume level, stored under CONTROLER_ACTION_PARAMETER_VOLUME.
                case 56:
                    handled = true;
                    PlayerControlServer playerControlServer6 = TorriNiaSession.this.playerControlServer;
                    int callingPid6 = message.arg1;
                    int volume = message.arg2;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolume in, callingPid: " + callingPid6 + ", volume: " + volume));
                    if (!playerControlServer6.isCurrentCmd(callingPid6)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp6 = playerControlServer6.buildCmdTimeJson();
                            timeStamp6.put("CONTROLER_ACTION_TYPE", "CAST_SET_VOLUME");
                            timeStamp6.put("CONTROLER_ACTION_PARAMETER_VOLUME", volume);
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolume Json: " + timeStamp6.toString()));
                        } catch (JSONException e7) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolume failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castSetVolume failed at app stream state."));
                    break;
                case 57:
                    handled = true;
                    PlayerControlServer playerControlServer7 = TorriNiaSession.this.playerControlServer;
                    int callingPid7 = message.arg1;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPrevious in, callingPid: " + callingPid7));
                    if (!playerControlServer7.isCurrentCmd(callingPid7)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp7 = playerControlServer7.buildCmdTimeJson();
                            timeStamp7.put("CONTROLER_ACTION_TYPE", "CAST_PREVIOUS");
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPrevious Json: " + timeStamp7.toString()));
                        } catch (JSONException e8) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPrevious failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castPrevious failed at app stream state.."));
                    break;
                case 58:
                    handled = true;
                    PlayerControlServer playerControlServer8 = TorriNiaSession.this.playerControlServer;
                    int callingPid8 = message.arg1;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castNext in, callingPid: " + callingPid8));
                    if (!playerControlServer8.isCurrentCmd(callingPid8)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp8 = playerControlServer8.buildCmdTimeJson();
                            timeStamp8.put("CONTROLER_ACTION_TYPE", "CAST_NEXT");
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castNext Json: " + timeStamp8.toString()));
                        } catch (JSONException e9) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castNext failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castNext failed at app stream state.."));
                    break;
                // obj must be a RepeatMode; any other obj is consumed with no log line. The mode's
                // toString() goes into the JSON.
                case 59:
                    handled = true;
                    if (message.obj instanceof RepeatMode) {
                        PlayerControlServer playerControlServer9 = TorriNiaSession.this.playerControlServer;
                        int callingPid9 = message.arg1;
                        RepeatMode repeatMode = (RepeatMode) message.obj;
                        Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetRepeatMode in, callingPid: " + callingPid9 + ", repeatMode: " + repeatMode.toString()));
                        if (!playerControlServer9.isCurrentCmd(callingPid9)) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                        } else {
                            try {
                                JSONObject timeStamp9 = playerControlServer9.buildCmdTimeJson();
                                timeStamp9.put("CONTROLER_ACTION_TYPE", "CAST_SET_REPEAT_MODE");
                                timeStamp9.put("CONTROLER_ACTION_PARAMETER_REPEAT_MODE", repeatMode.toString());
                                Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetRepeatMode Json: " + timeStamp9.toString()));
                            } catch (JSONException e10) {
                                Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetRepeatMode failed throw JSONException"));
                            }
                        }
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("setRepeatMode failed at app stream state."));
                    }
                    break;
                // arg2 is the index of the media item to play.
                case 60:
                    handled = true;
                    PlayerControlServer playerControlServer10 = TorriNiaSession.this.playerControlServer;
                    int callingPid10 = message.arg1;
                    int index = message.arg2;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlayMediaItem in, callingPid: " + callingPid10 + ", index: " + index));
                    if (!playerControlServer10.isCurrentCmd(callingPid10)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp10 = playerControlServer10.buildCmdTimeJson();
                            timeStamp10.put("CONTROLER_ACTION_TYPE", "CAST_PLAY_MEDIA_ITEM");
                            timeStamp10.put("CONTROLER_ACTION_PARAMETER_MEDIA_ITEM", index);
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlayMediaItem Json: " + timeStamp10.toString()));
                        } catch (JSONException e11) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castPlayMediaItem failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("playMediaItem failed at app stream state."));
                    break;
                case 61:
                    handled = true;
                    PlayerControlServer playerControlServer11 = TorriNiaSession.this.playerControlServer;
                    int callingPid11 = message.arg1;
                    // obj must be a non-null Boolean. Unboxing null throws NullPointerException,
                    // and any other type throws ClassCastException.
                    boolean isMute = (Boolean) message.obj;
                    Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolumeMute in, callingPid: " + callingPid11 + ", isMute: " + isMute));
                    if (!playerControlServer11.isCurrentCmd(callingPid11)) {
                        Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                    } else {
                        try {
                            JSONObject timeStamp11 = playerControlServer11.buildCmdTimeJson();
                            timeStamp11.put("CONTROLER_ACTION_TYPE", "CAST_SET_VOLUME_MUTE");
                            timeStamp11.put("CONTROLER_ACTION_PARAMETER_VOLUME_MUTE", isMute);
                            Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolumeMute Json: " + timeStamp11.toString()));
                        } catch (JSONException e12) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castSetVolumeMute failed throw JSONException"));
                        }
                    }
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castSetVolumeMute failed at app stream state."));
                    break;
                // Same payload shape as CAST_PLAY, but without the claim step: the caller must
                // already hold the session.
                case 62:
                    handled = true;
                    if (message.obj instanceof CastRequest) {
                        PlayerControlServer playerControlServer12 = TorriNiaSession.this.playerControlServer;
                        int callingPid12 = message.arg1;
                        CastRequest action2 = (CastRequest) message.obj;
                        Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castUpdatePlayInfo in, callingPid: " + callingPid12));
                        if (!playerControlServer12.isCurrentCmd(callingPid12)) {
                            Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format(str));
                        } else {
                            try {
                                JSONObject timeStamp12 = playerControlServer12.buildCmdTimeJson();
                                timeStamp12.put("CONTROLER_ACTION_TYPE", "CAST_UPDATE_PLAY_INFO");
                                timeStamp12.put("CONTROLER_ACTION_HEAD", action2.head);
                                timeStamp12.put("CONTROLER_ACTION_BODY", action2.body);
                                Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castUpdatePlayInfo Json head: " + action2.head.toString()));
                            } catch (JSONException e13) {
                                Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("castUpdatePlayInfo failed throw JSONException"));
                            }
                        }
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castUpdatePlayInfo failed at app stream state."));
                    }
                    break;
                // Returning false hands the message to ConnectedState, so disconnect (14) and
                // latency (16) still work in this state.
                default:
                    handled = false;
                    Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("received unknown msg: " + TorriNiaSession.this.getMessageName(message.what) + "at app stream state."));
                    break;
            }
            return handled;
        }
    }

    /**
     * Streaming state. Entering it resumes media, PAUSE requests leave it for PausedState, and
     * key-frame and resize requests from the sink are served here.
     */
    public class PlayingState extends State {
        public PlayingState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "PlayingState");
        }

        /**
         * Resumes streaming in order: bitrate timer, both bitrate queues, the audio path for
         * audio-capable device types, the video queue and encoder, then the senders. ready carries
         * each step's result into the next, and ret decides between reporting 103 (PLAYING) and
         * sending 14.
         */
        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "PlayingState enter.");
            MediaManager manager = TorriNiaSession.this.mediaManager;
            Logger mediaLog = MediaManager.log;
            Log.i("TorriNia-M-MediaManager", mediaLog.format("play in"));
            BitrateFpsManager bitrateFpsManager = manager.bitrateFpsManager;
            Log.i("TorriNia-M-BitrateFpsManager", BitrateFpsManager.sLogger.format("play in"));
            boolean ret = false;
            // Message 106 is posted 300000 ms (five minutes) after each play. PausedState removes
            // it, so pausing earlier cancels it until the next play.
            Message rateMessage = bitrateFpsManager.handler.obtainMessage(106, 0, 0);
            bitrateFpsManager.handler.sendMessageDelayed(rateMessage, 300000L);
            // Both bitrate queues are emptied here and again in PausedState.onEnter.
            bitrateFpsManager.senderQueue.clear();
            bitrateFpsManager.vtpSenderQueue.clear();
            boolean ready;
            // Device types without audio skip this whole block with ready true, so only the video
            // path decides the result.
            if (manager.isAudioSupported(manager.deviceType)) {
                PacketQueue audioQueue = manager.audioSenderQueue;
                boolean queueReady;
                // A missing audio queue makes queueReady false, but the encoder is still
                // restarted; the two flags are combined below.
                if (audioQueue != null) {
                    ((SenderQueue) audioQueue).resume();
                    queueReady = true;
                } else {
                    Log.e("TorriNia-M-MediaManager", mediaLog.format("ERROR : play in, mAudioSenderQueue is null"));
                    queueReady = false;
                }
                // A new AAC encoder is created on every resume because PausedState stopped the
                // previous codec. If creation throws, the error is logged and the null check below
                // decides.
                AudioEncoder audioEncoderRef = manager.audioEncoder;
                if (audioEncoderRef != null) {
                    AudioEncoder audioEncoder = (AudioEncoder) audioEncoderRef;
                    Log.i("TorriNia-M-EncoderAudio", AudioEncoder.log.format("resumeAudioEncoder in"));
                    try {
                        (audioEncoder.mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm")).configure(audioEncoder.buildAudioFormat(), null, null, 1);
                        audioEncoder.mediaCodec.start();
                    } catch (IOException e1) {
                        Log.e("TorriNia-M-EncoderAudio", AudioEncoder.log.format("ERROR : create MediaCodec Exception : " + e1.toString()));
                    }
                    // The time base is in microseconds, taken from uptime in milliseconds. For
                    // example, 12,345 ms of uptime gives 12,345,000 µs. nextAudioTimeUs is reset
                    // to -1 for the new run.
                    audioEncoder.timeBaseUs = SystemClock.uptimeMillis() * 1000L;
                    audioEncoder.nextAudioTimeUs = -1L;
                    // running is set before the input-feeder and output-drainer threads are
                    // created. PausedState clears it before stopping the codec.
                    audioEncoder.running = true;
                    boolean encoderReady;
                    if (audioEncoder.mediaCodec != null) {
                        new Thread(new AudioInputFeeder(audioEncoder), "AudioQueueInputFrame").start();
                        new Thread(new AudioOutputDrainer(audioEncoder), "AudioDequeueOutputFrame").start();
                        encoderReady = true;
                    } else {
                        Log.e("TorriNia-M-EncoderAudio", AudioEncoder.log.format("ERROR : resumeAudioEncoder, but MediaCodec is null"));
                        encoderReady = false;
                    }
                    // Audio counts as ready only when both the codec and the queue are; & on two
                    // booleans gives the same value as && here.
                    ready = encoderReady & queueReady;
                } else {
                    Log.e("TorriNia-M-MediaManager", mediaLog.format("ERROR : play in, mAudioEncoder is null"));
                    ready = false;
                }
                SenderManager senderManager = manager.senderManager;
                if (senderManager != null) {
                    // With a sender manager, each connection gets its own send thread; one still
                    // active from before a pause keeps sending. The single audio sender is used
                    // only when there is no manager.
                    for (SenderManager.ClientChannel connection : senderManager.channels) {
                        if (connection != null && !connection.active) {
                            connection.active = true;
                            new Thread(new FrameSendRunnable(connection)).start();
                        }
                    }
                } else {
                    // The single audio sender is used only when there is no SenderManager, and it
                    // is started only if the audio steps succeeded.
                    TorriNiaSender audioSender = manager.audioSender;
                    if (audioSender == null || !ready) {
                        Log.e("TorriNia-M-MediaManager", MediaManager.log.format("ERROR : play in, mAudioTorriNiaSender is null"));
                        ready = false;
                    } else {
                        audioSender.startSend();
                        ready = true;
                    }
                }
            } else {
                // No audio for this device type, so nothing on the audio side can fail the play.
                ready = true;
            }
            // The video queue is resumed whether or not audio worked. A missing queue fails the
            // play.
            PacketQueue senderQueue = manager.senderQueue;
            if (senderQueue != null) {
                ((SenderQueue) senderQueue).resume();
            } else {
                Log.e("TorriNia-M-MediaManager", MediaManager.log.format("ERROR : play in, TorriNiaSenderQueue is null"));
                ready = false;
            }
            VideoEncoder videoEncoder = manager.videoEncoder;
            boolean videoReady;
            if (videoEncoder != null) {
                // && skips resumeVideoEncoder when an earlier step already failed, so the encoder
                // is not restarted for a play that will end in a disconnect.
                videoReady = ready && ((VideoEncoder) videoEncoder).resumeVideoEncoder();
            } else {
                Log.e("TorriNia-M-MediaManager", MediaManager.log.format("ERROR : play in, TorriNiaVideoEncoder is null"));
                videoReady = false;
            }
            // Without a SenderManager, the video TcpSender must start for the play to succeed.
            // With one, the per-channel threads started above do the sending, so the encoder
            // result alone decides.
            if (manager.senderManager == null) {
                TorriNiaSender videoSender = manager.videoSender;
                if (videoSender != null && videoReady) {
                    videoSender.startSend();
                    ret = true;
                } else {
                    Log.e("TorriNia-M-MediaManager", MediaManager.log.format("ERROR : play in, TorriNiaSender is null"));
                }
            } else {
                ret = videoReady;
            }
            Log.i("TorriNia-M-MediaManager", MediaManager.log.format("play out, return " + ret));
            // Success reports 103 through sendStateChange. On failure, 14 is not handled by
            // PlayingState, so ConnectedState reports 105, tears RTSP down and moves to
            // DisconnectingState.
            if (ret) {
                TorriNiaSession.sendStateChange(TorriNiaSession.this, 103);
                return;
            }
            Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("media manager play error, so disconnect."));
            TorriNiaSession.this.sendCommand(14);
        }

        @Override
        public void onExit() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "PlayingState exit.");
        }

        /**
         * Handles pause, sink triggers and resize. Returning false passes 14 and 16 up to
         * ConnectedState.
         */
        @Override
        public boolean processMessage(Message message) {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "PlayingState " + TorriNiaSession.this.getMessageName(message.what));
            boolean handled = true;
            switch (message.what) {
                // A local pause sets negotiationState to 5 and sends RTSP PAUSE. The state changes
                // only if the send succeeded; otherwise playback continues and only an error is
                // logged.
                case 8:
                    RtspSession rtspSession = TorriNiaSession.this.rtspController;
                    Log.i("TorriNia-RTSP-Ctl", rtspSession.logger.format("Pause"));
                    rtspSession.negotiationState = 5;
                    if (rtspSession.sendAction(RtspHelper.RtspMethod.PAUSE)) {
                        TorriNiaSession.this.transitionTo(TorriNiaSession.this.pausedState);
                    } else {
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("rtsp send pause error."));
                    }
                    break;
                // The sink asked to pause, so no RTSP request is sent; the state just follows it.
                case 12:
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.pausedState);
                    break;
                // A pause response needs no action, but it is marked handled so it does not reach
                // the parents.
                case 13:
                    break;
                // arg1 1 asks the video encoder for a fresh IDR (key) frame. Other trigger values
                // are only logged.
                case 17:
                    Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("Sink trigger " + message.arg1));
                    if (message.arg1 == 1) {
                        VideoEncoder videoEncoder = TorriNiaSession.this.mediaManager.videoEncoder;
                        if (videoEncoder != null) {
                            ((VideoEncoder) videoEncoder).requestIdrFrame();
                        } else {
                            Log.e("TorriNia-M-MediaManager", MediaManager.log.format("ERROR : requestIdrFrame in, TorriNiaVideoEncoder is null"));
                        }
                    }
                    break;
                // A resize request carries a JSONObject; any other obj is consumed without effect.
                case 28:
                    Object content = message.obj;
                    if (content instanceof JSONObject) {
                        TorriNiaSession.this.mediaManager.resizeSourceDisplay((JSONObject) content);
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * Suspended state, and also the first state after setup. Once start completes,
     * checkStartComplete moves here whatever the result, so the stream starts paused until a local
     * play or the sink's PLAY_REQ.
     */
    public class PausedState extends State {
        public PausedState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "PausedState");
        }

        /**
         * Suspends streaming. Only the video step decides ret; audio is stopped, and the ping and
         * bitrate timers and queues are cleared regardless. Success reports 104 (PAUSED), and
         * failure sends 14. When the start in checkStartComplete failed, the encoder or its codec
         * is missing here, so that failed start ends as a disconnect.
         */
        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "PausedState enter.");
            MediaManager manager = TorriNiaSession.this.mediaManager;
            Logger mediaLog = MediaManager.log;
            Log.i("TorriNia-M-MediaManager", mediaLog.format("pause in"));
            VideoEncoder videoEncoderRef = manager.videoEncoder;
            boolean ret = false;
            if (videoEncoderRef != null) {
                VideoEncoder videoEncoder = (VideoEncoder) videoEncoderRef;
                Logger encoderLog = VideoEncoder.LOG;
                Log.i("TorriNia-M-EncoderVideo", encoderLog.format("suspendVideoEncode in"));
                if (videoEncoder.mediaCodec != null) {
                    try {
                        Bundle bundle = new Bundle();
                        // "drop-input-frames" is MediaCodec's suspend parameter. With 1, the
                        // encoder ignores frames from its input surface, while the codec and
                        // virtual display stay alive for the next resume.
                        bundle.putInt("drop-input-frames", 1);
                        videoEncoder.mediaCodec.setParameters(bundle);
                        // Frame statistics stop with the frames, and isPlaying is cleared before
                        // ret is set.
                        videoEncoder.stopFrameStatisticsTimer();
                        videoEncoder.isPlaying = false;
                        ret = true;
                    } catch (IllegalStateException e1) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : suspendVideoEncode IllegalStateException : " + e1.toString()));
                    }
                } else {
                    Log.e("TorriNia-M-EncoderVideo", encoderLog.format("ERROR : suspendVideoEncode fail, MediaCodec is null"));
                }
            } else {
                Log.e("TorriNia-M-MediaManager", mediaLog.format("ERROR : pause in, TorriNiaVideoEncoder is null"));
            }
            // The audio side holds no codec across a pause. It is rebuilt by PlayingState, so its
            // result does not affect ret.
            AudioEncoder audioEncoderRef = manager.audioEncoder;
            if (audioEncoderRef != null) {
                AudioEncoder audioEncoder = (AudioEncoder) audioEncoderRef;
                Log.i("TorriNia-M-EncoderAudio", AudioEncoder.log.format("suspendAudioEncoder in"));
                // running is cleared before stopCodec. PlayingState sets it again and creates a
                // new codec on resume.
                audioEncoder.running = false;
                audioEncoder.stopCodec();
            }
            BitrateFpsManager bitrateFpsManager = manager.bitrateFpsManager;
            Log.i("TorriNia-M-BitrateFpsManager", BitrateFpsManager.sLogger.format("pause in"));
            PingTool pingTool = bitrateFpsManager.pingTool;
            Log.i("TorriNia-T-PingTool", PingTool.log.format("pausePing in"));
            // Removes the pending ping (103) and bitrate (106) messages. 106 is posted again by
            // the next PlayingState entry.
            pingTool.handler.removeMessages(103);
            bitrateFpsManager.handler.removeMessages(106);
            bitrateFpsManager.senderQueue.clear();
            bitrateFpsManager.vtpSenderQueue.clear();
            Log.i("TorriNia-M-MediaManager", MediaManager.log.format("pause out, return " + ret));
            if (ret) {
                TorriNiaSession.sendStateChange(TorriNiaSession.this, 104);
                return;
            }
            Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("media manager pause error, so disconnect."));
            TorriNiaSession.this.sendCommand(14);
        }

        /**
         * Handles setup results, play requests and triggers. Unhandled codes reach ConnectedState.
         */
        @Override
        public boolean processMessage(Message message) {
            boolean handled = true;
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "PausedState " + TorriNiaSession.this.getMessageName(message.what));
            switch (message.what) {
                // Message 3 with arg1 1001 is the media path's success, sent by
                // MediaEventHandler.onMediaConnected, and it moves the session to PlayingState.
                // Other types are consumed without effect.
                case 3:
                    if (1001 == message.arg1) {
                        TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "media start vtp success.");
                        TorriNiaSession.this.transitionTo(TorriNiaSession.this.playingState);
                    }
                    break;
                // A media failure (type 1001) now disconnects through 14. Other types are
                // consumed.
                case 4:
                    if (1001 == message.arg1) {
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("media start vtp failed."));
                        TorriNiaSession.this.sendCommand(14);
                    }
                    break;
                // A local play sets negotiationState to 5 and sends RTSP PLAY. The move to
                // PlayingState happens only if the send succeeded.
                case 7:
                    RtspSession rtspSession = TorriNiaSession.this.rtspController;
                    Log.i("TorriNia-RTSP-Ctl", rtspSession.logger.format("Play"));
                    rtspSession.negotiationState = 5;
                    if (rtspSession.sendAction(RtspHelper.RtspMethod.PLAY)) {
                        TorriNiaSession.this.transitionTo(TorriNiaSession.this.playingState);
                    } else {
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("rtsp send play error."));
                    }
                    break;
                // The sink's play request. A non-StreamParams obj is ignored.
                case 10:
                    Object content = message.obj;
                    if (content instanceof StreamParams) {
                        StreamParams sourceMsgParam = (StreamParams) content;
                        // With arg1 -1, or params whose state is not set, the session goes
                        // straight to PlayingState. Otherwise every branch below ends in an error
                        // log and command 14, so the session disconnects.
                        if (-1 != message.arg1 && sourceMsgParam.isStateSet()) {
                            MediaManager manager = TorriNiaSession.this.mediaManager;
                            DeviceInfo activeDevice = TorriNiaSession.this.device;
                            Logger mediaLog = MediaManager.log;
                            Log.i("TorriNia-M-MediaManager", mediaLog.format("startVtp in"));
                            String error;
                            if (activeDevice != null) {
                                if (!NetworkUtils.isIpAddress(activeDevice.localIp)) {
                                    error = "ERROR : startVtp in, localIp is illegal";
                                } else if (!NetworkUtils.isIpAddress(activeDevice.remoteIp)) {
                                    error = "ERROR : startVtp in, remoteIp is illegal";
                                } else if (manager.senderQueue != null && manager.callback != null) {
                                    if (sourceMsgParam.isStateSet()) {
                                        FtSocket.isVtpSupported();
                                    }
                                    error = "ERROR : startVtp with unsupported Vtp, return false";
                                } else {
                                    error = "ERROR : startVtp in, TorriNiaSenderQueue is null";
                                }
                            } else {
                                error = "ERROR : startVtp in, activeDevice or clientParam is null";
                            }
                            Log.e("TorriNia-M-MediaManager", mediaLog.format(error));
                            Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("ts port is mandatory in sink."));
                            TorriNiaSession.this.sendCommand(14);
                        } else {
                            TorriNiaSession.this.transitionTo(TorriNiaSession.this.playingState);
                        }
                    }
                    break;
                // A play response needs no action but is kept from the parents.
                case 11:
                    break;
                // Trigger 101 only queries FtSocket.isVtpSupported. The key-frame trigger (1) is
                // not served while paused.
                case 17:
                    Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("Sink trigger " + message.arg1));
                    if (message.arg1 == 101) {
                        FtSocket.isVtpSupported();
                    }
                    break;
                // Resize requests are consumed without acting while paused.
                case 28:
                    int currentDeviceType = TorriNiaSession.this.deviceType;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * Parent of the streaming states. Entering it reports 102 (CONNECTED), and it handles
     * disconnect and RTCP latency on behalf of all its children.
     */
    public class ConnectedState extends State {
        public ConnectedState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "ConnectedState");
        }

        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "ConnectedState enter.");
            TorriNiaSession.this.updateState(TorriNiaSession.this.device, 102, 0);
        }

        @Override
        public void onExit() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "ConnectedState exit.");
        }

        @Override
        public boolean processMessage(Message message) {
            boolean handled = true;
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "ConnectedState " + TorriNiaSession.this.getMessageName(message.what));
            switch (message.what) {
                // Reports 105 (DISCONNECTING) and sends the RTSP teardown first. It then defers
                // this 14 so that DisconnectingState receives it after the transition and does the
                // stopping.
                case 14:
                    TorriNiaSession.sendStateChange(TorriNiaSession.this, 105);
                    TorriNiaSession.this.rtspController.teardown();
                    TorriNiaSession.this.deferMessage(message);
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectingState);
                    break;
                // A latency report from RtpStatusAdapter picks a new video bitrate: above 100 cuts
                // it to 60%, 20 to 100 keeps it, and below 20 raises it by 10%. The result is then
                // clamped to the encoder's min and max. obj must be a Long.
                case 16:
                    long latency = (Long) message.obj;
                    MediaManager manager = TorriNiaSession.this.mediaManager;
                    Logger mediaLog = MediaManager.log;
                    mediaLog.debug("TorriNia-RTCP", "updateBitrateEx by RTCP in");
                    String error;
                    // A latency of zero or less is only logged.
                    if (latency <= 0L) {
                        error = "ERROR : updateVideoBitrate by RTCP, recv latency is " + latency;
                    } else {
                        int currentBitrate = manager.getCurrVideoBitrate();
                        int targetBitrate;
                        // Example: 8,000,000 at latency 150 gives 4,800,000, which a min of
                        // 5,000,000 raises to 5,000,000. At latency 10 it gives 8,800,000, which a
                        // max of 8,000,000 clamps back to the current value.
                        if (latency > 100) {
                            targetBitrate = (int) (currentBitrate * 0.6);
                        } else if (latency >= 20) {
                            Log.i("TorriNia-M-MediaManager", mediaLog.format("ignored else, toBitrate = " + currentBitrate));
                            targetBitrate = currentBitrate;
                        } else {
                            targetBitrate = (int) (currentBitrate * 1.1);
                        }
                        VideoEncoder videoEncoderRef = manager.videoEncoder;
                        if (videoEncoderRef != null) {
                            VideoEncoder videoEncoder = (VideoEncoder) videoEncoderRef;
                            int maxBitrate = videoEncoder.maxBitrate;
                            int minBitrate = videoEncoder.minBitrate;
                            if (targetBitrate < minBitrate) {
                                targetBitrate = minBitrate;
                            } else if (targetBitrate > maxBitrate) {
                                targetBitrate = maxBitrate;
                            } else {
                                mediaLog.debug("TorriNia-M-MediaManager", "ignored else, minBitRate = " + minBitrate + ", maxBitRate = " + maxBitrate);
                            }
                            mediaLog.debug("TorriNia-RTCP", "updateVideoBitrate by RTCP, type " + manager.deviceType + ", Latency " + latency + ", BitRate from " + currentBitrate + ", to " + targetBitrate);
                            // updateVideoBitrate runs only when the clamped value differs from the
                            // current bitrate, so a clamp back to the current value changes
                            // nothing.
                            if (currentBitrate != targetBitrate) {
                                manager.updateVideoBitrate(targetBitrate);
                            }
                            // Returns handled directly. The error path below logs and still
                            // reports handled through break.
                            return true;
                        }
                        error = "ERROR : updateVideoBitrate by RTCP, VideoEncoder is null!";
                    }
                    Log.e("TorriNia-RTCP", mediaLog.format(error));
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * Negotiation state. It tracks media and remote-control start separately with StartState.
     * MSG_SETUP opens the ports and marks them STARTING, then success and failure messages tagged
     * 1001 (media) or 1002 (remote control) move them on. checkStartComplete builds the encoders
     * once every needed part has succeeded. Play, pause, cast and trigger messages are deferred to
     * a later state.
     */
    public class ConnectingState extends State {
        /**
         * IDLE on entry, STARTING once SETUP returned a local port, then START_SUCCESS or
         * START_FAILED from message 3 or 4 with arg1 1001.
         */
        public StartState mediaStartState;
        /**
         * IDLE on entry, STARTING only if the remote-control socket bound, then moved on by
         * messages with arg1 1002. Staying IDLE does not block completion.
         */
        public StartState remoteControlStartState;

        public ConnectingState() {
            super("TorriNia-TorriNiaSession", "ConnectingState");
        }

        /**
         * Reports 101 (CONNECTING) and resets both start states, so values from an earlier attempt
         * do not count.
         */
        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "ConnectingState enter.");
            TorriNiaSession.this.updateState(TorriNiaSession.this.device, 101, 0);
            this.remoteControlStartState = this.mediaStartState = StartState.STATE_IDLE;
        }

        @Override
        public boolean processMessage(Message message) {
            // The STATE_STARTING value that the cases below compare against and assign.
            StartState obtainState = StartState.STATE_STARTING;
            Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("ConnectingState " + TorriNiaSession.this.getMessageName(message.what)));
            switch (message.what) {
                // The sink's SETUP: arg1 is the sink's media server port and obj the negotiated
                // StreamParams; anything else is ignored. In order: media setup returns a local
                // port, the remote-control and RTCP servers start, the keep-alive timers are
                // scheduled, and the RTSP SETUP response carries all three ports. The same ports
                // then go to clientHandler.
                case 2: {
                    Object content = message.obj;
                    if (!(content instanceof StreamParams)) {
                        break;
                    }
                    StreamParams tempContent = (StreamParams) content;
                    TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "MSG_SETUP negotiation algId is " + tempContent.algorithmId);
                    // mediaFormat is kept on the session for the remote-control sizes. The media
                    // manager builds its own CastMediaFormats from the same params below.
                    TorriNiaSession.this.mediaFormat = new CastMediaFormats(tempContent);
                    int peerServerPort = message.arg1;
                    Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("media vtp server port: " + peerServerPort));
                    MediaManager manager = TorriNiaSession.this.mediaManager;
                    DeviceInfo activeDevice = TorriNiaSession.this.device;
                    Logger mediaLog = MediaManager.log;
                    int localPort = -1;
                    String setupError = null;
                    // localPort stays -1 on every validation failure below, and that is what
                    // triggers the teardown after this block.
                    if (activeDevice != null) {
                        String localIp = activeDevice.localIp;
                        if (!NetworkUtils.isIpAddress(localIp)) {
                            setupError = "ERROR : setupInSource in, localIp is illegal";
                        } else {
                            String remoteIp = activeDevice.remoteIp;
                            if (!NetworkUtils.isIpAddress(remoteIp)) {
                                setupError = "ERROR : setupInSource in, remoteIp is illegal";
                            } else if (manager.callback == null) {
                                setupError = "ERROR : setupInSource in, MediaListener is null";
                            } else {
                                // The negotiated algorithm id becomes the media encryption mode
                                // that checkStartComplete passes to the RtpPacketizers.
                                manager.encryptMode = tempContent.algorithmId;
                                // An empty key leaves manager.sessionKey as it was. A non-empty
                                // one is cloned, so later changes to the device's array do not
                                // reach the media side.
                                if (activeDevice.getSessionKey().length > 0) {
                                    manager.sessionKey = activeDevice.getSessionKey().clone();
                                    mediaLog.debug("TorriNia-M-MediaManager", "mediaManager set session key");
                                }
                                manager.deviceName = activeDevice.deviceName;
                                manager.deviceType = tempContent.deviceType;
                                manager.subtype = tempContent.subtype;
                                Log.i("TorriNia-M-MediaManager", mediaLog.format("setupInSource in deviceType " + manager.deviceType + ", client isSupportVtp " + tempContent.isStateSet()));
                                CastMediaFormats formats = new CastMediaFormats(tempContent);
                                manager.castMediaFormats = formats;
                                Context mediaContext = manager.context;
                                Logger formatLog = CastMediaFormats.logger;
                                Log.i("TorriNia-M-CastMediaFormats", formatLog.format("setContext in"));
                                if (mediaContext != null) {
                                    formats.context = mediaContext;
                                    int formatDeviceType = formats.deviceType;
                                    // Device types 5 and 6 without a sink dpi get a computed
                                    // virtual-display dpi. checkStartComplete falls back to it
                                    // when sinkDpi is 0.
                                    if ((formatDeviceType == 5 || formatDeviceType == 6) && formats.sinkDpi <= 0) {
                                        formats.virtualDisplayDpi = formats.computeVirtualDisplayDpi();
                                    }
                                } else {
                                    Log.e("TorriNia-M-CastMediaFormats", formatLog.format("ERROR : setContext in, but context is null"));
                                }
                                Context managerContext = manager.context;
                                manager.castMediaFormats.getVideoFps();
                                // A new BitrateFpsManager is built for each SETUP for the remote
                                // IP, and its PingTool reports to the same MediaEventListener as
                                // the manager.
                                BitrateFpsManager bitrateFpsManager = new BitrateFpsManager(managerContext, remoteIp, manager.new BitrateFpsListener(), manager.deviceType);
                                manager.bitrateFpsManager = bitrateFpsManager;
                                MediaEventListener mediaListener = manager.callback;
                                Logger bitrateLog = BitrateFpsManager.sLogger;
                                bitrateLog.debug("TorriNia-M-BitrateFpsManager", "setPingCallback in");
                                PingTool pingTool = bitrateFpsManager.pingTool;
                                PingTool.log.debug("TorriNia-T-PingTool", "setTorriNiaPingCallback in");
                                pingTool.listener = mediaListener;
                                int fps = manager.castMediaFormats.getVideoFps();
                                BitrateFpsManager currentBitrateFpsManager = manager.bitrateFpsManager;
                                bitrateLog.debug("TorriNia-M-BitrateFpsManager", "getSenderQueueListener in");
                                SendQueueListener queueListener = currentBitrateFpsManager.senderListener;
                                float iFrameInterval = manager.castMediaFormats.gopSeconds;
                                if (tempContent.isStateSet()) {
                                    FtSocket.isVtpSupported();
                                }
                                // The video queue takes the negotiated fps and GOP seconds and the
                                // listener from the new BitrateFpsManager, so it must be created
                                // after that manager.
                                manager.senderQueue = new SenderQueue(fps, queueListener, iFrameInterval, true, false);
                                if (manager.isAudioSupported(manager.deviceType)) {
                                    boolean isAudioVtp = tempContent.state == 2;
                                    manager.audioSenderQueue = new SenderQueue(48, null, 0.0F, false, isAudioVtp);
                                }
                                if (tempContent.isStateSet()) {
                                    FtSocket.isVtpSupported();
                                }
                                // With audio, one SenderManager serves both tracks: video at the
                                // sink's port and audio at the next one. For example, a peer port
                                // of 5000 gives 5000 for video and 5001 for audio. Both tracks
                                // start as false in trackStates. Without audio, a single TcpSender
                                // carries video.
                                if (manager.isAudioSupported(manager.deviceType)) {
                                    SenderManager senderManager = new SenderManager(manager.senderListener);
                                    manager.senderManager = senderManager;
                                    PacketQueue videoQueue = manager.senderQueue;
                                    senderManager.ports[0] = peerServerPort;
                                    senderManager.senderQueues[0] = videoQueue;
                                    manager.trackStates.put(0, Boolean.FALSE);
                                    SenderManager audioSenderManager = manager.senderManager;
                                    PacketQueue audioQueue = manager.audioSenderQueue;
                                    audioSenderManager.ports[1] = peerServerPort + 1;
                                    audioSenderManager.senderQueues[1] = audioQueue;
                                    manager.trackStates.put(1, Boolean.FALSE);
                                    SenderManager serverSenderManager = manager.senderManager;
                                    serverSenderManager.running = true;
                                    // Binds to the local IP with port 0 so the system picks a free
                                    // port. That port goes to the sink as server_port, and an
                                    // AcceptThread is started for it with the remote IP.
                                    try {
                                        (serverSenderManager.serverSocket = new ServerSocket()).bind(new InetSocketAddress(localIp, 0));
                                        localPort = serverSenderManager.serverSocket.getLocalPort();
                                    } catch (IOException | IllegalArgumentException | SecurityException e4) {
                                        // Any bind failure leaves -1, so no accept thread starts
                                        // and the setup fails below.
                                        localPort = -1;
                                    }
                                    if (localPort != -1) {
                                        new AcceptThread(serverSenderManager, "sendManagerServerThread", remoteIp).start();
                                    }
                                } else {
                                    PacketQueue videoQueue = manager.senderQueue;
                                    (manager.videoSender = new TcpSender(videoQueue)).setListener(manager.senderListener, 0);
                                    // setupSource returns the local port, or -1, which the check
                                    // below treats as failure.
                                    localPort = manager.videoSender.setupSource(localIp, remoteIp, peerServerPort);
                                }
                            }
                        }
                    } else {
                        setupError = "ERROR : setupInSource in, activeDevice or clientParam is null";
                    }
                    if (setupError != null) {
                        Log.e("TorriNia-M-MediaManager", mediaLog.format(setupError));
                    }
                    // Every setup error lands here: RTSP is torn down and the session returns to
                    // DisconnectedState, whose entry reports 100.
                    if (localPort == -1) {
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("ts port is mandatory in sink."));
                        TorriNiaSession.this.rtspController.teardown();
                        TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectedState);
                        break;
                    }
                    // Media now waits for its 1001 result.
                    this.mediaStartState = obtainState;
                    TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "MSG_SETUP negotiation uibc " + tempContent.uibcEnabled + ",generic=" + tempContent.uibcGeneric + ",size=" + tempContent.genericCapList.size() + ",hidc=" + tempContent.uibcHidc + ",size=" + tempContent.hidcCapList.size());
                    RemoteControlServer remoteControl = TorriNiaSession.this.remoteControlServer;
                    CastMediaFormats remoteFormat = TorriNiaSession.this.mediaFormat;
                    DeviceInfo remoteDevice = TorriNiaSession.this.device;
                    // The input-channel flags start cleared for this connection.
                    remoteControl.touchActive = false;
                    remoteControl.keyActive = false;
                    remoteControl.mouseActive = false;
                    int remoteWidth = remoteFormat.getVideoWidth();
                    int remoteHeight = remoteFormat.getVideoHeight();
                    Context remoteContext = remoteControl.context;
                    if (remoteContext != null) {
                        DisplayMetrics metrics = NetworkUtils.getDisplayMetrics(remoteContext);
                        int widthPixels = metrics.widthPixels;
                        int heightPixels = metrics.heightPixels;
                        // Ratios are width over height, so a 1080 by 2340 screen gives about
                        // 0.4615. A screen that reports a zero side keeps the previous values.
                        if (widthPixels > 0 && heightPixels > 0) {
                            Log.d("TorriNia-RemoteControl", "screenHeight : " + heightPixels + " screenWidth : " + widthPixels);
                            remoteControl.screenHeight = heightPixels;
                            remoteControl.screenWidth = widthPixels;
                            remoteControl.screenRatio = (float) widthPixels / heightPixels;
                        }
                    }
                    // The negotiated video size; for example, 1920 by 1080 gives a remote ratio of
                    // about 1.778. A zero side keeps the old values.
                    if (remoteWidth > 0 && remoteHeight > 0) {
                        Log.i("TorriNia-RemoteControl", "remoteHeight : " + remoteHeight + " remoteWidth : " + remoteWidth);
                        remoteControl.remoteHeight = remoteHeight;
                        remoteControl.remoteWidth = remoteWidth;
                        remoteControl.remoteRatio = (float) remoteWidth / remoteHeight;
                    }
                    remoteControl.algorithmId = tempContent.algorithmId;
                    remoteControl.remoteIp = remoteDevice.remoteIp;
                    // Copies the first 16 bytes of the session key. The device key and the target
                    // array must both hold at least 16 bytes, or arraycopy throws
                    // IndexOutOfBoundsException.
                    System.arraycopy(remoteDevice.getSessionKey(), 0, remoteControl.sessionKey, 0, 16);
                    int remoteDeviceType = remoteDevice.deviceType;
                    // Only device types 5 and 7 update the remote-control device type; any other
                    // type keeps the previous value.
                    if (remoteDeviceType == 5) {
                        remoteControl.deviceType = 5;
                    } else if (remoteDeviceType == 7) {
                        remoteControl.deviceType = 7;
                    } else {
                        Log.i("TorriNia-RemoteControl", RemoteControlServer.LOG.format("ignored else, deicesType = " + remoteDeviceType));
                    }
                    Log.d("TorriNia-RemoteControl", "initRemoteCtrlGlobalVariables mediaFormat " + remoteFormat + " deviceType " + remoteControl.deviceType);
                    // Without UIBC, no categories or input types are added. Generic capability
                    // adds category 0, and vendor capability adds 2, 3 and 4.
                    if (!tempContent.uibcEnabled) {
                        Log.e("TorriNia-RemoteControl", "fillSupportCategoryType, no intersection exist");
                    } else {
                        if (tempContent.uibcGeneric) {
                            remoteControl.addSupportCategory(0);
                        }
                        if (tempContent.uibcVendor) {
                            remoteControl.addSupportCategory(2);
                            remoteControl.addSupportCategory(3);
                            remoteControl.addSupportCategory(4);
                        }
                    }
                    if (!tempContent.uibcEnabled) {
                        Log.e("TorriNia-RemoteControl", "fillSupportEventType, no intersection exist");
                    } else {
                        // Each capability name from the sink maps through toInputType into a table
                        // of enabled types. A type outside 0 to 13 (0 to 7 for vendor) is logged
                        // and still recorded.
                        if (tempContent.uibcGeneric) {
                            int size = tempContent.genericCapList.size();
                            for (int i3 = 0; i3 < size; i3++) {
                                int inputType = remoteControl.toInputType(tempContent.genericCapList.get(i3));
                                Log.i("TorriNia-RemoteControl", "addGenericInputType, type:" + inputType);
                                if (inputType > 13 || inputType < 0) {
                                    Log.i("TorriNia-RemoteControl", "addGenericInputType bad parameter:" + inputType);
                                }
                                remoteControl.genericInputTypes.put(inputType, Boolean.TRUE);
                            }
                        }
                        if (tempContent.uibcVendor) {
                            int size = tempContent.vendorCapList.size();
                            for (int i3 = 0; i3 < size; i3++) {
                                int inputType = remoteControl.toInputType(tempContent.vendorCapList.get(i3));
                                Log.i("TorriNia-RemoteControl", "addVendorInputType, type:" + inputType);
                                if (inputType > 7 || inputType < 0) {
                                    Log.i("TorriNia-RemoteControl", "addVendorInputType bad parameter:" + inputType);
                                }
                                remoteControl.vendorInputTypes.put(inputType, Boolean.TRUE);
                            }
                        }
                    }
                    // The remote-control thread is started only once per server object, and later
                    // SETUPs reuse it. Its handler exists only if the thread's looper was
                    // available.
                    if (!remoteControl.serverStarted) {
                        remoteControl.start();
                        if (remoteControl.getLooper() == null) {
                            Log.e("TorriNia-RemoteControl", "looper == null");
                        } else {
                            Looper looper = remoteControl.getLooper();
                            remoteControl.handler = remoteControl.new ServerHandler(looper);
                        }
                        remoteControl.serverStarted = true;
                    } else {
                        Log.e("TorriNia-RemoteControl", "server already start");
                    }
                    // The multipath step only logs whether the package name and pid are present.
                    String packageName = remoteControl.context.getPackageName();
                    String pid = String.valueOf(android.os.Process.myPid());
                    if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(pid)) {
                        Log.i("TorriNia-MultiPathPolicy", MultiPathPolicy.logger.format("enableMP success"));
                    } else {
                        Log.e("TorriNia-MultiPathPolicy", MultiPathPolicy.logger.format("enableMP ERROR : param is empty"));
                    }
                    int rtcpPort = 0;
                    int remoteControlPort;
                    boolean remoteBound;
                    try {
                        // The remote-control socket also binds port 0 on the local IP. A bind
                        // failure marks the server STATE_NONE and calls onConnectedFail, which in
                        // this state sends command 4 with type 1002. ConnectingState handles that
                        // by tearing down even though no start state is STARTING.
                        ServerSocket socket = remoteControl.serverSocket = new ServerSocket();
                        String bindIp = remoteDevice.localIp;
                        socket.bind(new InetSocketAddress(bindIp, 0));
                        remoteControlPort = remoteControl.serverSocket.getLocalPort();
                        Log.d("TorriNia-RemoteControl", "startSenderServer, ServerSocket start bind port");
                        remoteControl.serverState = RemoteControlServer.ServerState.STATE_INITIAL;
                        remoteBound = true;
                    } catch (IOException e3) {
                        remoteControl.serverState = RemoteControlServer.ServerState.STATE_NONE;
                        RemoteControlCallback failedCallback = remoteControl.callback;
                        if (failedCallback != null) {
                            ((RemoteControlCallbackImpl) failedCallback).onConnectedFail();
                        }
                        remoteControlPort = -1;
                        remoteBound = false;
                    }
                    if (remoteBound) {
                        RemoteControlCallback boundCallback = remoteControl.callback;
                        if (boundCallback != null) {
                            RemoteControlCallbackImpl connectedCallback = (RemoteControlCallbackImpl) boundCallback;
                        }
                        // Message 1 is posted to the remote-control thread only after a successful
                        // bind.
                        Handler remoteHandler = remoteControl.handler;
                        if (remoteHandler == null) {
                            Log.e("TorriNia-RemoteControl", "sendMessage mHandler is null");
                        } else {
                            remoteHandler.sendEmptyMessage(1);
                        }
                    }
                    Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("remoteControl server port: " + remoteControlPort));
                    // Without a bound port, the remote-control part stays IDLE, so
                    // checkStartComplete waits for media alone.
                    if (remoteControlPort != -1) {
                        this.remoteControlStartState = obtainState;
                    }
                    // The RTCP server uses the device's IPs and session key. Its encryption type
                    // is set only when a port came back, and that port (or -1 on failure) goes to
                    // the sink as rtcp_port.
                    if (TorriNiaSession.this.rtcpEnabled) {
                        RtcpController rtcp = TorriNiaSession.this.rtcpController;
                        DeviceInfo rtcpDevice = TorriNiaSession.this.device;
                        int algorithmId = tempContent.algorithmId;
                        rtcp.enabled = true;
                        rtcpPort = rtcp.connection.startServer(rtcpDevice.localIp, rtcpDevice.remoteIp, rtcpDevice.getSessionKey());
                        Log.i("TorriNia-RTCP", rtcp.logger.format("Rtcp server port: " + rtcpPort));
                        if (rtcpPort != -1) {
                            rtcp.connection.encryptType = algorithmId;
                        }
                    }
                    Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("Execute feature set."));
                    // A sink that advertises feature 102 gets a 30000 ms keep-alive interval and a
                    // 60000 ms timeout; otherwise the net manager's current values stay. Messages
                    // 5 and 6 are then posted at those two delays.
                    if (TorriNiaSession.this.containsFeature(tempContent.featureSet, 102)) {
                        RtspSession featureRtsp = TorriNiaSession.this.rtspController;
                        RtspNetManager featureNet = featureRtsp.netManager;
                        featureNet.keepAliveInterval = 30000;
                        featureNet.keepAliveTimeout = 60000;
                        Log.i("TorriNia-RTSP-NetM", RtspNetManager.LOG.format("Set cast keep alive interval " + featureNet.keepAliveInterval + " timeout " + featureNet.keepAliveTimeout));
                        Log.i("TorriNia-RTSP-Ctl", featureRtsp.logger.format("Detect keep alive feature, set cast keep alive interval."));
                    }
                    RtspSession rtspSession = TorriNiaSession.this.rtspController;
                    RtspNetManager netManager = rtspSession.netManager;
                    netManager.handler.sendEmptyMessageDelayed(5, netManager.keepAliveInterval);
                    netManager.handler.sendEmptyMessageDelayed(6, netManager.keepAliveTimeout);
                    Log.i("TorriNia-RTSP-NetM", RtspNetManager.LOG.format("Schedule keep alive message."));
                    // A cseq of 0 or less sends an empty response instead of the SETUP reply.
                    int cseq = rtspSession.cseqBase;
                    String setupResponse;
                    if (cseq <= 0) {
                        setupResponse = "";
                    } else {
                        // Example: ports 40001 (RTCP), 40002 (media) and 40003 (remote control)
                        // give a Transport line of 87 characters including its CRLF, so
                        // Content-Length is 87.
                        String transport = "Transport: RTP/AVP/TCP;unicast;rtcp_port=" + rtcpPort + ";server_port=" + localPort
                                + ";remotectl_port=" + remoteControlPort + "\r\n";
                        int length = transport.length();
                        setupResponse = "RTSP/1.0 200 OK\r\nDate: " + RtspHelper.currentDate() + "\r\nServer: localhost\r\nCseq: "
                                + cseq + "\r\nContent-Type: text/parameters\r\nContent-Length: " + length + "\r\n"
                                + transport;
                        Log.i("TorriNia-RTSP-Encap", RtspHelper.logger.format("Sending setup response."));
                    }
                    // connectionState becomes 3 even if the send failed. The failure goes to
                    // RtspErrorHandler.onError, which sends 14.
                    boolean sent = rtspSession.netManager.send(setupResponse);
                    rtspSession.connectionState = 3;
                    if (!sent) {
                        Log.e("TorriNia-RTSP-Ctl", rtspSession.logger.format("Send setup response error"));
                        ((RtspErrorHandler) rtspSession.sessionListener).onError();
                    }
                    // The same three ports go to clientHandler as message 1, with -1 for a
                    // remote-control or RTCP server that failed to bind.
                    ChannelHandler portHandler = TorriNiaSession.this.clientHandler;
                    if (portHandler != null) {
                        Message portMessage = Message.obtain(portHandler, 1);
                        Bundle bundle = new Bundle();
                        bundle.putInt("tsPort", localPort);
                        bundle.putInt("rcPort", remoteControlPort);
                        bundle.putInt("cpPort", rtcpPort);
                        portMessage.setData(bundle);
                        TorriNiaSession.this.clientHandler.sendMessage(portMessage);
                    }
                    break;
                }
                // Success from media (1001) or remote control (1002).
                case 3:
                    checkStartComplete(message.arg1);
                    break;
                // A start failure. In every case below, RTSP is torn down, the reason is logged,
                // 100 is reported and the session returns to DisconnectedState, whose own 100
                // report is then filtered as a repeat.
                case 4: {
                    int startType = message.arg1;
                    StartState obtainState4 = StartState.STATE_START_FAILED;
                    StartState obtainState5 = StartState.STATE_START_SUCCESS;
                    FailReason failReason = FailReason.NONE;
                    // A media failure counts only while media is STARTING. It then also stops
                    // remote control if that part was starting or had started.
                    if (1001 == startType && this.mediaStartState == obtainState) {
                        this.mediaStartState = obtainState4;
                        TorriNiaSession.this.mediaManager.stop();
                        TorriNiaSession.this.rtcpController.stop();
                        StartState startState = this.remoteControlStartState;
                        if (startState == obtainState || startState == obtainState5) {
                            TorriNiaSession.this.remoteControlServer.stop();
                        }
                        failReason = FailReason.SETUP_MEDIA_FAILED;
                    }
                    // A remote-control failure counts while it is STARTING or START_SUCCESS, and
                    // stops media and RTCP when media is in either of those states. Otherwise
                    // failReason stays NONE.
                    if (1002 == startType) {
                        StartState startState2 = this.remoteControlStartState;
                        if (startState2 == obtainState || startState2 == obtainState5) {
                            this.remoteControlStartState = obtainState4;
                            TorriNiaSession.this.remoteControlServer.stop();
                            StartState startState3 = this.mediaStartState;
                            if (startState3 == obtainState || startState3 == obtainState5) {
                                TorriNiaSession.this.mediaManager.stop();
                                TorriNiaSession.this.rtcpController.stop();
                            }
                            failReason = FailReason.SETUP_RC_FAILED;
                        }
                    }
                    TorriNiaSession.this.rtspController.teardown();
                    TorriNiaSession.reportConnectFailure(TorriNiaSession.this, failReason, TorriNiaSession.this.device);
                    TorriNiaSession.sendStateChange(TorriNiaSession.this, 100);
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectedState);
                    break;
                }
                // The peer player is ready. Only MEDIA_RESOURCE mode acts on it, and in MIRROR
                // mode the message is consumed without effect.
                case 6: {
                    Object content2 = message.obj;
                    if (content2 instanceof StreamParams) {
                        StreamParams playParam = (StreamParams) content2;
                        Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("Handle peer player ready " + playParam.version));
                        int arg = message.arg1;
                        if (TorriNiaSession.this.projectionMode == ProjectionMode.MEDIA_RESOURCE) {
                            boolean playReady = false;
                            // arg1 1, with a player-control server that has a context and
                            // listener, cancels the connect timeout and enters AppStreamState.
                            // Otherwise the session tears down and moves to DisconnectingState
                            // with a 14 queued for it.
                            if (1 == arg) {
                                PlayerControlServer playerControlServer = TorriNiaSession.this.playerControlServer;
                                Log.i("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("start in"));
                                if (playerControlServer.context != null && playerControlServer.listener != null) {
                                    playReady = true;
                                } else {
                                    Log.e("TorriNia-PlayerControlServer", PlayerControlServer.logger.format("PlayerControlServer start failed because of Construction parameters null"));
                                }
                            }
                            if (playReady) {
                                TorriNiaSession.this.removeMessages(15);
                                TorriNiaSession.this.transitionTo(TorriNiaSession.this.appStreamState);
                            } else {
                                Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("player control server start failed, projection mode " + TorriNiaSession.this.projectionMode + ", ready flag: " + arg));
                                TorriNiaSession.this.rtspController.teardown();
                                TorriNiaSession.this.sendCommand(14);
                                TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectingState);
                            }
                        }
                    }
                    break;
                }
                // Cancels the connect timeout before leaving, then follows ConnectedState's order
                // of report, teardown and defer, so DisconnectingState finishes the stop.
                case 14:
                    TorriNiaSession.this.removeMessages(15);
                    TorriNiaSession.sendStateChange(TorriNiaSession.this, 105);
                    TorriNiaSession.this.rtspController.teardown();
                    TorriNiaSession.this.deferMessage(message);
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectingState);
                    break;
                // The connect timeout, posted 60 s after the RTSP server started. It reports
                // CONNECTFAILED with reason 1 through the unfiltered path, removes the device and
                // stops every part before returning to DisconnectedState.
                case 15:
                    TorriNiaSession.notifySessionCallback(TorriNiaSession.this, TorriNiaSession.this.device, TorriNiaManager.ConnectState.CONNECTFAILED, 1);
                    TorriNiaSession.this.deviceManager.removeDevice(TorriNiaSession.this.device);
                    TorriNiaSession.this.mediaManager.stop();
                    TorriNiaSession.this.rtcpController.stop();
                    TorriNiaSession.this.rtspController.teardown();
                    TorriNiaSession.this.playerControlServer.stop();
                    TorriNiaSession.this.transitionTo(TorriNiaSession.this.disconnectedState);
                    break;
                // Sink triggers are held until a later state can act on them.
                case 17:
                    TorriNiaSession.this.deferMessage(message);
                    break;
                // Play, pause and cast-control codes (those that getExtendedMessageName names) are
                // deferred. Any other code is returned unhandled to DefaultState.
                default:
                    if (!TextUtils.isEmpty(TorriNiaSession.this.getExtendedMessageName(message.what))) {
                        TorriNiaSession.this.deferMessage(message);
                        break;
                    } else {
                        return false;
                    }
            }
            return true;
        }

        /**
         * Records one part's success. Once media has succeeded and remote control is IDLE or has
         * succeeded, it cancels the connect timeout and builds the pipeline: a video encoder
         * configured step by step, then its codec and virtual display, then the audio encoder.
         * Each step runs only if the ones before it succeeded. For example, media success with
         * remote control still STARTING returns early until a 3 with 1002 arrives.
         */
        public final void checkStartComplete(int startType) {
            StartState negotiationComplete = StartState.STATE_STARTING;
            StartState startSuccess = StartState.STATE_START_SUCCESS;
            // A success counts only for a part that is STARTING, so a late or repeated message
            // cannot change a part that has failed or finished.
            if (1001 == startType && this.mediaStartState == negotiationComplete) {
                this.mediaStartState = startSuccess;
            }
            if (1002 == startType && this.remoteControlStartState == negotiationComplete) {
                this.remoteControlStartState = startSuccess;
            }
            boolean allSuccess = false;
            if (this.mediaStartState == startSuccess && (this.remoteControlStartState == StartState.STATE_IDLE || this.remoteControlStartState == startSuccess)) {
                allSuccess = true;
            }
            if (!allSuccess) {
                return;
            }
            TorriNiaSession.this.removeMessages(15);
            MediaManager manager = TorriNiaSession.this.mediaManager;
            // Without formats or a listener, nothing is built and the session still moves to
            // PausedState, which then disconnects.
            if (manager.castMediaFormats != null && manager.callback != null) {
                Log.i("TorriNia-M-MediaManager", MediaManager.log.format("start in"));
                // Video frames are packetized into the video queue with the negotiated encryption
                // mode and session key, and each new encoder takes the next videoEncoderIndex.
                RtpPacketizer videoFrameEncryptor = new RtpPacketizer(manager.senderQueue, manager.encryptMode, manager.sessionKey);
                manager.videoEncoder = new VideoEncoder(manager.context, manager.deviceType, manager.subtype, manager.callback, videoFrameEncryptor, manager.videoEncoderIndex++);
                int width = manager.castMediaFormats.getVideoWidth();
                int height = manager.castMediaFormats.getVideoHeight();
                VideoEncoder encoder = (VideoEncoder) manager.videoEncoder;
                boolean configured;
                if (encoder.setResolution(width, height, 0)) {
                    CastMediaFormats dpiFormats = manager.castMediaFormats;
                    int dpi;
                    // A non-zero sinkDpi wins; otherwise the dpi computed during SETUP is used. A
                    // dpi of 0 or less fails configuration.
                    if (dpiFormats.sinkDpi != 0) {
                        Log.i("TorriNia-M-CastMediaFormats", CastMediaFormats.logger.format("getVirtualDisplayDpi, mVirtualDisplayDpi is " + dpiFormats.sinkDpi));
                        dpi = dpiFormats.sinkDpi;
                    } else {
                        Log.i("TorriNia-M-CastMediaFormats", CastMediaFormats.logger.format("updateDpi, virtualdisplay dpi is " + dpiFormats.virtualDisplayDpi));
                        dpi = dpiFormats.virtualDisplayDpi;
                    }
                    if (dpi <= 0) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : setVirtualDisplayDpi with illegal dpi : " + dpi));
                        configured = false;
                    } else if (encoder.mediaCodec == null || encoder.virtualDisplay == null) {
                        encoder.virtualDisplayDpi = dpi;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setVirtualDisplayDpi : " + encoder.virtualDisplayDpi));
                        configured = true;
                    } else {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setVirtualDisplayDpi when encoding"));
                        configured = false;
                    }
                } else {
                    configured = false;
                }
                if (configured) {
                    int fps = manager.castMediaFormats.getVideoFps();
                    // Accepts 1 to 60 fps. A change is posted to the encoder's handler as message
                    // 2 only while it is encoding; here it is just stored.
                    if (fps > 0 && fps <= 60) {
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("updateVideoFps in, currentFps : " + encoder.frameRate + ", newFps : " + fps));
                        if (encoder.frameRate != fps) {
                            encoder.frameRate = fps;
                            if (encoder.mediaCodec != null && encoder.virtualDisplay != null) {
                                encoder.messageHandler.removeMessages(2);
                                Message fpsMessage = Message.obtain();
                                fpsMessage.what = 2;
                                fpsMessage.arg1 = 0;
                                encoder.messageHandler.sendMessage(fpsMessage);
                            }
                        }
                    } else {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : updateVideoFps with illegal fps : " + fps));
                        configured = false;
                    }
                }
                if (configured) {
                    float iFrameInterval = manager.castMediaFormats.gopSeconds;
                    // A negative I-frame interval is rejected, except -1, which marks an unset GOP.
                    if (iFrameInterval <= -1e-06F && !FloatUtil.isUnset(iFrameInterval)) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : setVideoVideoIframeInterval with illegal iframeInterval : " + iFrameInterval));
                        configured = false;
                    } else if (encoder.mediaCodec == null || encoder.virtualDisplay == null) {
                        encoder.iFrameInterval = iFrameInterval;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setVideoIframeInterval : " + encoder.iFrameInterval));
                    } else {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setVideoVideoIframeInterval when encoding"));
                        configured = false;
                    }
                }
                if (configured) {
                    int managerDeviceType = manager.deviceType;
                    String displayName;
                    // Device types 5, 6 and 8 share one display name, type 7 gets its own, and
                    // every other type gets the default name.
                    if (managerDeviceType != 5 && managerDeviceType != 6) {
                        if (managerDeviceType == 7) {
                            displayName = "CastPlusDisplay";
                        } else if (managerDeviceType != 8) {
                            displayName = "TorriNiaDefaultDisplay";
                        } else {
                            displayName = "TorriNiaKpPCDisplay";
                        }
                    } else {
                        displayName = "TorriNiaKpPCDisplay";
                    }
                    if (encoder.mediaCodec != null && encoder.virtualDisplay != null) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setVirtualDisplayName when encoding"));
                        configured = false;
                    } else {
                        encoder.virtualDisplayName = displayName;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setVirtualDisplayName new name : " + encoder.virtualDisplayName));
                    }
                }
                if (configured) {
                    if (encoder.mediaCodec != null && encoder.virtualDisplay != null) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setVirtualDisplayType when encoding"));
                        configured = false;
                    } else {
                        // Display type 3 is stored for the createVirtualDisplay call below.
                        encoder.displayType = 3;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setVirtualDisplayType : " + encoder.displayType));
                    }
                }
                CastMediaFormats bitrateFormats = manager.castMediaFormats;
                int minBitrate = bitrateFormats.minBitrate;
                int maxBitrate = bitrateFormats.maxBitrate;
                // The range is taken only when 0 < min ≤ max, and the target starts at max. For
                // example, min 2,000,000 and max 10,000,000 give a target of 10,000,000.
                if (minBitrate > 0 && minBitrate <= maxBitrate) {
                    encoder.bitrateConfigured = true;
                    encoder.minBitrate = minBitrate;
                    encoder.maxBitrate = maxBitrate;
                    encoder.targetBitrate = maxBitrate;
                    Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setMinMaxVideoBitrate in, minVideoBitrate is : " + MediaManager.formatBitrate(encoder.minBitrate) + ", maxVideoBitrate is : " + MediaManager.formatBitrate(encoder.maxBitrate)));
                }
                int defaultBitrate = manager.castMediaFormats.bitrateLimit;
                // The negotiated default bitrate is used only when positive, inside the encoder's
                // range and set before encoding.
                if (defaultBitrate >= encoder.minBitrate && defaultBitrate <= encoder.maxBitrate && defaultBitrate > 0) {
                    if (encoder.mediaCodec != null && encoder.virtualDisplay != null) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setDefaultVideoBitrate when encoding"));
                    } else {
                        encoder.bitrateConfigured = true;
                        encoder.currentBitrate = defaultBitrate;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setDefaultVideoBitrate in, currBitrate is : " + MediaManager.formatBitrate(encoder.currentBitrate)));
                    }
                }
                boolean started;
                if (configured) {
                    CastMediaFormats codecFormats = manager.castMediaFormats;
                    Log.i("TorriNia-M-CastMediaFormats", CastMediaFormats.logger.format("getVideoCodecType, VideoCodecType is " + codecFormats.mimeType));
                    String codecType = codecFormats.mimeType;
                    // Only AVC and HEVC are accepted as the codec type.
                    if (codecType == null) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : setVideoEncoderType with nullptr"));
                        started = false;
                    } else if (!"video/avc".equals(codecType) && !"video/hevc".equals(codecType)) {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : setVideoEncoderType with illegal type : " + codecType));
                        started = false;
                    } else if (encoder.mediaCodec == null || encoder.virtualDisplay == null) {
                        encoder.mimeType = codecType;
                        Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("setVideoEncoderType type : " + codecType));
                        // When neither a range nor a default was set, HEVC halves the encoder's
                        // existing bitrates. For example, current 8,000,000, min 1,000,000 and max
                        // 20,000,000 become 4,000,000, 500,000 and 10,000,000, with the target
                        // equal to the new max.
                        if (!encoder.bitrateConfigured && "video/hevc".equals(codecType)) {
                            encoder.currentBitrate /= 2;
                            encoder.minBitrate /= 2;
                            encoder.targetBitrate = encoder.maxBitrate /= 2;
                            Log.i("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("changeBitrateRange by H265, DefaultVideoBitrate is : " + MediaManager.formatBitrate(encoder.currentBitrate) + ", minVideoBitrate is " + MediaManager.formatBitrate(encoder.minBitrate) + ", maxVideoBitrate is " + MediaManager.formatBitrate(encoder.maxBitrate)));
                        }
                        started = true;
                    } else {
                        Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : unable setVideoEncoderType when encoding"));
                        started = false;
                    }
                } else {
                    started = false;
                }
                CastMediaFormats prepareFormats = manager.castMediaFormats;
                int frequency = prepareFormats.wifiFrequency;
                // 2.4 GHz band
                if (frequency > 2400 && frequency < 2500) {
                    // On a 2.4 GHz link, device type 7 without a configured bitrate starts at
                    // 5,000,000. This runs after the codec step, so it replaces any halved value.
                    if (encoder.deviceType == 7 && !encoder.bitrateConfigured) {
                        encoder.currentBitrate = 5000000;
                    }
                }
                if (started) {
                    Logger encoderLog = VideoEncoder.LOG;
                    Log.i("TorriNia-M-EncoderVideo", encoderLog.format("prepareVideoEncoder in"));
                    encoder.isStarted = true;
                    // Preparation runs under the encoder's lock, and started becomes the prepare
                    // result.
                    synchronized (encoder.lock) {
                        encoder.mediaFormats = prepareFormats;
                        boolean prepared = false;
                        if (encoder.context != null) {
                            try {
                                if (encoder.prepareVideoEncoder()) {
                                    (encoder.callbackThread = new HandlerThread("TorriNiaVideoEncoder", -14)).start();
                                    // Codec callbacks run on their own HandlerThread. MediaCodec
                                    // accepts createInputSurface only after configure and before
                                    // start, so the surface is made before start here.
                                    encoder.mediaCodec.setCallback(encoder.codecCallback, new Handler(encoder.callbackThread.getLooper()));
                                    encoder.inputSurface = encoder.mediaCodec.createInputSurface();
                                    encoder.mediaCodec.start();
                                    // The virtual display from the manager's MediaProjection
                                    // renders into the encoder's input surface, using the name,
                                    // size, dpi and display type set above. A null display leaves
                                    // prepared false.
                                    if ((encoder.virtualDisplay = TorriNiaManager.getInstance().mediaProjection
                                            .createVirtualDisplay(encoder.virtualDisplayName, encoder.videoWidth, encoder.videoHeight, encoder.virtualDisplayDpi, encoder.displayType, encoder.inputSurface, null,
                                            null)) == null) {
                                        Log.e("TorriNia-M-EncoderVideo",
                                                encoderLog.format("ERROR : create VirtualDisplay fail, we get null VirtualDisplay!"));
                                    } else {
                                        encoder.startDisplayCapture();
                                        Log.i("TorriNia-M-EncoderVideo",
                                                encoderLog.format("create VirtualDisplay " + encoder.virtualDisplay.toString()));
                                        encoder.checkNavigationBar();
                                        encoder.startFrameStatisticsTimer();
                                        prepared = true;
                                    }
                                }
                            } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e3) {
                                Log.e("TorriNia-M-EncoderVideo",
                                        VideoEncoder.LOG.format("ERROR : prepareVideoEncoder Exception : " + e3.toString()));
                            }
                        } else {
                            Log.e("TorriNia-M-EncoderVideo",
                                    encoderLog.format("ERROR : prepareVideoEncoder in, Context is null!"));
                        }
                        started = prepared;
                    }
                }
                // Announces the new virtual display by broadcast, with the device name as an
                // extra.
                if (started) {
                    Logger mediaLog = MediaManager.log;
                    Log.i("TorriNia-M-MediaManager", mediaLog.format("sendOritentationBroadcast in"));
                    manager.context.sendBroadcast(new Intent("com.huawei.android.airsharing.action.VIRTUAL_DISPLAY_CREATED")
                            .putExtra("targetDeviceName", manager.deviceName));
                    Log.i("TorriNia-M-MediaManager", mediaLog.format("sendOritentationBroadcast out"));
                }
                // The audio encoder is built only after video started and only for audio-capable
                // types. It feeds the audio queue with the same encryption, and its prepare result
                // becomes the final result.
                if (started && manager.isAudioSupported(manager.deviceType)) {
                    RtpPacketizer audioFrameEncryptor = new RtpPacketizer(manager.audioSenderQueue, manager.encryptMode, manager.sessionKey);
                    AudioEncoder audioEncoder = new AudioEncoder(manager.context, manager.deviceType, audioFrameEncryptor, manager.audioEncoderIndex++);
                    manager.audioEncoder = audioEncoder;
                    started = audioEncoder.prepare(false);
                }
                Log.i("TorriNia-M-MediaManager", MediaManager.log.format("start out, return " + started));
            } else {
                Log.e("TorriNia-M-MediaManager",
                        MediaManager.log.format("ERROR : start in, CastMediaFormats or MediaListener is null"));
            }
            // Moves on whatever the result. PausedState.onEnter disconnects if the video encoder
            // cannot be suspended.
            TorriNiaSession.this.transitionTo(TorriNiaSession.this.pausedState);
        }
    }

    /**
     * Progress of one start-up part during ConnectingState: IDLE until SETUP, STARTING while it
     * waits for its result, then START_SUCCESS or START_FAILED.
     */
    public enum StartState {
        STATE_IDLE,
        STATE_STARTING,
        STATE_START_SUCCESS,
        STATE_START_FAILED
    }

    /**
     * Idle state. Entering it reports 100 for a known device and clears the device unless its type
     * is 7. It handles connect requests by starting the RTSP server, and late media successes by
     * stopping media again.
     */
    public class DisconnectedState extends State {
        public DisconnectedState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "DisconnectedState");
        }

        @Override
        public void onEnter() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "DisconnectedState enter.");
            DeviceInfo currentDevice = TorriNiaSession.this.device;
            if (currentDevice != null) {
                TorriNiaSession.this.updateState(currentDevice, 100, 0);
                // The report uses the device before the field is cleared. A type 7 device stays in
                // this.device after the disconnect.
                if (TorriNiaSession.this.device.deviceType != 7) {
                    TorriNiaSession.this.device = null;
                }
            }
        }

        @Override
        public boolean processMessage(Message message) {
            Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("DisconnectedState " + TorriNiaSession.this.getMessageName(message.what)));
            switch (message.what) {
                // Builds the source StreamParams advertised to the sink and starts the RTSP server
                // for the device. If the server got a port, it records the device, arms the 60 s
                // connect timeout and enters ConnectingState.
                case 1:
                    if (1 == message.arg1) {
                        TorriNiaSession.this.projectionMode = ProjectionMode.MEDIA_RESOURCE;
                    } else {
                        TorriNiaSession.this.projectionMode = ProjectionMode.MIRROR;
                    }
                    TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "connect device with projection mode " + TorriNiaSession.this.projectionMode);
                    Object device = message.obj;
                    DeviceInfo newDevice = null;
                    if (device instanceof DeviceInfo) {
                        newDevice = (DeviceInfo) device;
                    }
                    if (newDevice != null) {
                        boolean connectSuccess = false;
                        RtspSession rtspSession = TorriNiaSession.this.rtspController;
                        StreamParams sourceParams = new StreamParams();
                        // Version 1.1 and subtype 0 are fixed for every connect.
                        sourceParams.version = 1.1d;
                        TorriNiaSession.this.deviceType = newDevice.deviceType;
                        sourceParams.deviceType = TorriNiaSession.this.deviceType;
                        sourceParams.subtype = 0;
                        Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("device type = " + newDevice.deviceType + "subDeviceId = " + 0));
                        sourceParams.projectionMode = TorriNiaSession.this.projectionMode;
                        // The cipher of the RTSP, RTCP, media and remote-control channels: 1 is
                        // AES-128-CTR.
                        sourceParams.algorithmId = 1;
                        // The source takes generic touch and key input back from the sink (UIBC).
                        sourceParams.uibcEnabled = true;
                        sourceParams.uibcGeneric = true;
                        // These four capability names are what the source offers for generic
                        // input.
                        sourceParams.genericCapList.addAll(Arrays.asList("Keyboard", "Mouse", "SingleTouch", "MultiTouch"));
                        FtSocket.isVtpSupported();
                        TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "Init source device: " + sourceParams.deviceType + ",projection mode " + sourceParams.projectionMode + ",support vtp flag " + sourceParams.state);
                        TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "Init source param info,device capability: 32");
                        DisplayMetrics dm = NetworkUtils.getDisplayMetrics(TorriNiaSession.this.context);
                        sourceParams.height = dm.heightPixels;
                        sourceParams.width = dm.widthPixels;
                        // Rotations 1 and 3 (90 and 270 degrees) swap the sides, so metrics of
                        // 2340 by 1080 in landscape are sent as width 1080 and height 2340.
                        if (((WindowManager) TorriNiaSession.this.context.getSystemService("window")).getDefaultDisplay().getRotation() == 1 || ((WindowManager) TorriNiaSession.this.context.getSystemService("window")).getDefaultDisplay().getRotation() == 3) {
                            sourceParams.height = dm.widthPixels;
                            sourceParams.width = dm.heightPixels;
                        }
                        int sideLengthMax;
                        boolean isH265Supported;
                        // mediaManager is set in the constructor, so the branch with sideLengthMax
                        // 0 is taken only if the field was later cleared.
                        if (TorriNiaSession.this.mediaManager != null) {
                            isH265Supported = VideoEncoder.isH265EncoderSupported();
                            Logger encoderLog = VideoEncoder.LOG;
                            encoderLog.debug("TorriNia-M-EncoderVideo", "getSupportedMaxResolutionSize in");
                            // HEVC is queried when the device supports it and AVC otherwise, and
                            // codecs is set to 2 or 1 to match.
                            String mime = isH265Supported ? "video/hevc" : "video/avc";
                            sideLengthMax = -1;
                            MediaCodec codec = null;
                            try {
                                codec = MediaCodec.createEncoderByType(mime);
                                MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mime);
                                if (capabilities == null) {
                                    Log.e("TorriNia-M-EncoderVideo", encoderLog.format("ERROR : getSupportedMaxResolutionSize, but capabilities is null"));
                                } else {
                                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                                    if (videoCapabilities != null) {
                                        encoderLog.debug("TorriNia-M-EncoderVideo", "getSupportedMaxResolutionSize, supported Heights: " + videoCapabilities.getSupportedHeights() + ", supported Widths: " + videoCapabilities.getSupportedWidths());
                                        // The largest supported side length across height and
                                        // width is sent in the maxSideLength field. It stays -1 if the
                                        // query fails.
                                        sideLengthMax = Math.max(videoCapabilities.getSupportedHeights().getUpper(), videoCapabilities.getSupportedWidths().getUpper());
                                        Log.i("TorriNia-M-EncoderVideo", encoderLog.format("getSupportedMaxResolutionSize out, sideLengthMax is " + sideLengthMax));
                                    }
                                }
                            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                                Log.e("TorriNia-M-EncoderVideo", VideoEncoder.LOG.format("ERROR : getSupportedMaxResolutionSize Exception : " + e.toString()));
                            } finally {
                                // The encoder only answered the capability query.
                                if (codec != null) {
                                    codec.release();
                                }
                            }
                        } else {
                            isH265Supported = false;
                            sideLengthMax = 0;
                        }
                        sourceParams.maxSideLength = sideLengthMax;
                        // audioCodecs is fixed at 1 for every connect.
                        sourceParams.audioCodecs = 1;
                        if (isH265Supported) {
                            sourceParams.codecs = 2;
                        } else {
                            sourceParams.codecs = 1;
                        }
                        int fps;
                        // Device type 5 gets 60 fps and others get 30. The GOP is set equal to the fps.
                        if (sourceParams.deviceType == 5) {
                            fps = 60;
                        } else {
                            fps = 30;
                        }
                        sourceParams.fps = fps;
                        sourceParams.gop = fps;
                        // The session's features are appended to the params' own set.
                        for (Integer feature : TorriNiaSession.this.featureSet) {
                            Log.i(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("FeatureSet " + feature.toString()));
                            sourceParams.featureSet.add(feature);
                        }
                        // The same params object becomes remoteParams, and a clone, when cloning
                        // works, becomes localParams. A failed clone leaves localParams as it was.
                        rtspSession.remoteParams = sourceParams;
                        try {
                            Object clone = sourceParams.clone();
                            if (clone instanceof StreamParams) {
                                rtspSession.localParams = (StreamParams) clone;
                            }
                        } catch (CloneNotSupportedException e2) {
                            Log.e("TorriNia-RTSP-Ctl", rtspSession.logger.format("mSourceParam clone failed"));
                        }
                        RtspSession rtspSession2 = TorriNiaSession.this.rtspController;
                        String localAddress = newDevice.localIp;
                        String remoteAddress = newDevice.remoteIp;
                        byte[] keyPair = newDevice.getSessionKey();
                        // The server starts only with an error listener and a non-null session
                        // key. A port above 0 counts as success and sets connectionState 1, so a
                        // port of 0 or -1 fails the connect.
                        if (rtspSession2.sessionListener == null) {
                            Log.e("TorriNia-RTSP-Ctl", "Start server, listener is not set or state invalid " + rtspSession2.connectionState);
                        } else if (keyPair == null) {
                            Log.e("TorriNia-RTSP-Ctl", rtspSession2.logger.format("Occur error."));
                        } else {
                            Log.i("TorriNia-RTSP-Ctl", rtspSession2.logger.format("Start device type " + rtspSession2.remoteParams.deviceType + ", subtype " + rtspSession2.remoteParams.subtype + ",local " + AppLog.sanitize(localAddress) + ",remote " + AppLog.sanitize(remoteAddress)));
                            // The local address is stored as rtspUrl before the server is started
                            // on it.
                            rtspSession2.rtspUrl = localAddress;
                            RtspNetManager rtspNetManager = rtspSession2.netManager;
                            rtspNetManager.sessionActive = true;
                            Log.i("TorriNia-RTSP-NetM", RtspNetManager.LOG.format("Start with remote port 0"));
                            int realPort = rtspNetManager.transport.startServer(localAddress, remoteAddress, keyPair);
                            Log.i("TorriNia-RTSP-NetM", RtspNetManager.LOG.format("Rtsp server port: " + realPort));
                            rtspSession2.rtspServerPort = realPort;
                            if (realPort > 0) {
                                rtspSession2.connectionState = 1;
                                connectSuccess = true;
                            }
                        }
                        if (connectSuccess) {
                            TorriNiaSession.this.device = newDevice;
                            // Message 15 fires after 60000 ms unless checkStartComplete, a
                            // peer-ready in MEDIA_RESOURCE mode, or a disconnect removes it first.
                            TorriNiaSession.this.sendMessageDelayed(TorriNiaSession.this.obtainMessage(15), 60000L);
                            // The USB link relays the sink's RTSP to this port.
                            if (TorriNiaSession.this.clientHandler != null) {
                                TorriNiaSession.this.clientHandler.obtainMessage(0, rtspSession.rtspServerPort, 0).sendToTarget();
                            }
                            TorriNiaSession.this.transitionTo(TorriNiaSession.this.connectingState);
                        } else {
                            Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("castplus device connect failed or rtsp start failed."));
                            // A failed start removes the device, logs RTSP_START_FAILED and
                            // reports CONNECTFAILED with reason 10, and the session stays in
                            // DisconnectedState.
                            TorriNiaSession.this.deviceManager.removeDevice(newDevice);
                            TorriNiaSession.reportConnectFailure(TorriNiaSession.this, FailReason.RTSP_START_FAILED, newDevice);
                            TorriNiaSession.notifySessionCallback(TorriNiaSession.this, newDevice, TorriNiaManager.ConnectState.CONNECTFAILED, 10);
                        }
                    } else {
                        // A connect message without a DeviceInfo reports DEVICE_MISSED and 100,
                        // which is filtered as a repeat if the last code was already 100.
                        Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("device missed, so bad."));
                        TorriNiaSession.reportConnectFailure(TorriNiaSession.this, FailReason.DEVICE_MISSED, null);
                        TorriNiaSession.sendStateChange(TorriNiaSession.this, 100);
                    }
                    break;
                // A media success (1001) that arrives after the session left ConnectingState stops
                // media and RTCP again.
                case 3:
                    if (1001 == message.arg1) {
                        TorriNiaSession.this.mediaManager.stop();
                        TorriNiaSession.this.rtcpController.stop();
                    }
                    break;
                // Other messages go to DefaultState.
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Root state. It returns true for every message, so any code that no state handles ends here
     * and is dropped.
     */
    public class DefaultState extends State {
        public DefaultState() {
            super("TorriNia-" + TorriNiaSession.this.sessionId, "DefaultState");
        }

        @Override
        public boolean processMessage(Message message) {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "DefaultState " + TorriNiaSession.this.getMessageName(message.what));
            switch (message.what) {
                // A connect that reaches the root, meaning it arrived outside DisconnectedState,
                // fails at once with CONNECTFAILED reason 10 and removes the device.
                case 1:
                    Object device = message.obj;
                    if (device instanceof DeviceInfo) {
                        DeviceInfo castDevice = (DeviceInfo) device;
                        TorriNiaSession.notifySessionCallback(TorriNiaSession.this, castDevice, TorriNiaManager.ConnectState.CONNECTFAILED, 10);
                        TorriNiaSession.this.deviceManager.removeDevice(castDevice);
                    }
                    break;
                // A setup failure that reaches the root only stops media and RTCP.
                case 4:
                    TorriNiaSession.this.mediaManager.stop();
                    TorriNiaSession.this.rtcpController.stop();
                    break;
                // Start-discovery with arg1 0 schedules MSG_DISCOVERY_RETRY (24) after 3000 ms,
                // and stop-discovery removes it. 24 itself falls to the default case with no
                // action.
                case 18:
                    int actionType = message.arg1;
                    if (actionType == 0) {
                        TorriNiaSession.this.sendMessageDelayed(TorriNiaSession.this.obtainMessage(24), 3000L);
                    }
                    break;
                case 19:
                    TorriNiaSession.this.removeMessages(24);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Maps remote-control server events onto commands with type 1002, the same path that media
     * takes with type 1001.
     */
    public class RemoteControlCallbackImpl implements RemoteControlCallback {
        public RemoteControlCallbackImpl() {
        }

        @Override
        public void onConnectedSuccess() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "RemoteControl onConnectedSuccess.");
            // Command 3 with 1002 lets ConnectingState mark remote control as started.
            TorriNiaSession.this.sendCommand(3, 1002);
        }

        @Override
        public void onDisconnected() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "RemoteControl onDisconnected.");
            // A remote-control disconnect ends the whole session.
            TorriNiaSession.this.sendCommand(14);
        }

        /**
         * In ConnectingState a failure becomes a 1002 setup failure. In a streaming state it
         * becomes a disconnect, and otherwise it is ignored.
         */
        @Override
        public void onConnectedFail() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "RemoteControl onConnectedFail.");
            if (TorriNiaSession.this.getCurrentState() instanceof ConnectingState) {
                TorriNiaSession.this.sendCommand(4, 1002);
            } else if (TorriNiaSession.this.isStreamingState()) {
                TorriNiaSession.this.sendCommand(14);
            } else {
                TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "onServerError ignored else");
            }
        }
    }

    /**
     * Maps media events onto commands: losing the host disconnects, and a media connection becomes
     * command 3 with type 1001. Local or general unreachability and a pending connection are only
     * logged.
     */
    public class MediaEventHandler implements MediaEventListener {
        public MediaEventHandler() {
        }

        @Override
        public void onHostNetworkUnreachable() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "onHostNetworkUnreachable");
            TorriNiaSession.this.sendCommand(14);
        }

        @Override
        public void onLocalNetworkUnreachable() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "onLocalNetworkUnreachable");
        }

        @Override
        public void onNetworkUnreachable() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "onNetworkUnreachable");
        }

        @Override
        public void onMediaConnected() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "MediaManager onConnectedSuccess.");
            // Command 3 with 1001 completes media start in ConnectingState, moves PausedState on
            // to PlayingState, and makes DisconnectedState stop media again.
            TorriNiaSession.this.sendCommand(3, 1001);
        }

        @Override
        public void onConnectedPending() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "MediaManager onConnectedPending.");
        }

        @Override
        public void onConnectedFail() {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "MediaManager onConnectedFail.");
            // A media failure during connecting is reported as a type 1001 setup failure. In a
            // streaming state it becomes a disconnect.
            if (TorriNiaSession.this.getCurrentState() instanceof ConnectingState) {
                TorriNiaSession.this.sendCommand(4, 1001);
            } else if (TorriNiaSession.this.isStreamingState()) {
                TorriNiaSession.this.sendCommand(14);
            } else {
                TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "onServerError ignored else");
            }
        }
    }

    /**
     * Receives RTCP results. Drop-rate and clock-offset reports are only logged; only the latency
     * report changes behaviour.
     */
    public class RtpStatusAdapter implements NetworkListener {
        public RtpStatusAdapter() {
        }

        @Override
        public void onReport(double rate) {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "RTCP report, drop rate " + rate);
        }

        @Override
        public void onUpdateLatency(long avgLatency) {
            // ConnectedState turns the sink's average latency into a new video bitrate.
            TorriNiaSession.this.sendMessage(TorriNiaSession.this.obtainMessage(16, Long.valueOf(avgLatency)));
        }

        @Override
        public void onOffSet(long offset) {
            TorriNiaSession.log.debug(TorriNiaSession.LOG_TAG, "RTCP clock offset " + offset);
        }
    }

    /**
     * RTSP errors, including a failed SETUP response, become a disconnect command. session holds
     * the outer instance.
     */
    public class RtspErrorHandler implements RtspErrorListener {
        public TorriNiaSession session = TorriNiaSession.this;

        public RtspErrorHandler() {
        }

        @Override
        public void onError() {
            Log.e(TorriNiaSession.LOG_TAG, TorriNiaSession.log.format("notifyError ."));
            TorriNiaSession.this.sendCommand(14);
        }
    }

    /**
     * Reasons passed to reportConnectFailure. NONE is used when a failure message matched no part
     * that was starting.
     */
    public enum FailReason {
        NONE,
        DEVICE_MISSED,
        RTSP_START_FAILED,
        SETUP_MEDIA_FAILED,
        SETUP_RC_FAILED
    }
}
