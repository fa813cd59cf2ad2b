/*
 * Runs USB projection as a foreground service. onCreate registers a notification channel and
 * promotes the service to the foreground. onStartCommand turns the screen-capture consent carried
 * in its intent into a MediaProjection, hands it with the app context and a ChannelHandler to the
 * shared TorriNiaManager, and connects a loopback device session for the current process in mirror
 * mode. onDestroy undoes this: it stops the projection, destroys and clears the manager's
 * sessions, and removes the notification. The TorriNiaHolder singleton is the state these calls
 * share, and if no device uuid is available the service stops itself.
 */
package com.huawei.android.airsharing.torrinia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.log.AppLog;
import app.util.DeviceUtils;
import app.player.TorriNiaHolder;
import app.encoder.ProjectionMode;
import torrinia.session.ChannelHandler;
import torrinia.session.DeviceInfo;
import torrinia.session.TorriNiaManager;
import torrinia.session.TorriNiaSession;
import app.statemachine.TorriNiaStateMachine;

import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Service is used in the Usb projection to capture media.
 */
public class MediaRecordService extends Service {
    public static final String TAG = MediaRecordService.class.getSimpleName();

    /**
     * Set from the consent result on every onStartCommand and stopped in onDestroy; the same
     * object is also handed to the shared TorriNiaManager.
     */
    public MediaProjection mediaProjection;

    /**
     * Returns null, so the service cannot be bound and is driven only by start and stop requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel ID must match channelId passed to the builder below, otherwise the
        // foreground notification targets a channel that was never created; creating an existing
        // channel again is harmless, so repeated onCreate calls are fine.
        NotificationChannel channel = new NotificationChannel("notification_channel_id_01",
                "Foreground Service Notification", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Usb_Projection_Channel");
        channel.enableVibration(true);
        // Guards against getSystemService returning null, in which case no channel is registered.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        List<NotificationCompat.Action> actions = new ArrayList<>();
        List<NotificationCompat.Action> invisibleActions = new ArrayList<>();

        // A blank Notification serves only as a source of default values for the builder: its
        // flags are 0, so for example (0 & FLAG_ONGOING_EVENT) != 0 is false and the notification
        // is not ongoing, not alert-once and not auto-cancel; contentView, sound, vibrate and
        // deleteIntent are null.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        List<String> people = new ArrayList<>();
        notification.icon = R.drawable.ic_usb_projection;
        CharSequence contentTitle = getString(R.string.app_name);
        // Title and text are cut to at most 5 * 1024 = 5120 characters: a 6000-character string
        // keeps its first 5120, anything shorter passes through unchanged, and null stays null.
        contentTitle = contentTitle != null && contentTitle.length() > 5 * 1024 ? contentTitle.subSequence(
                0, 5 * 1024) : contentTitle;
        CharSequence contentText = getString(R.string.usb_notification_content);
        contentText = contentText != null && contentText.length() > 5 * 1024 ? contentText.subSequence(
                0, 5 * 1024) : contentText;
        // Tapping the notification opens SplashActivity; FLAG_UPDATE_CURRENT with request code 1
        // reuses any existing matching PendingIntent and replaces its extras.
        Intent notifyIntent = new Intent(this, SplashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence contentInfo = null;
        PendingIntent fullScreenIntent = null;
        RemoteViews tickerView = null;
        Bitmap largeIcon = null;
        int progressMax = 0;
        int progress = 0;
        boolean progressIndeterminate = false;
        CharSequence subText = null;
        boolean useChronometer = false;
        int priority = Notification.PRIORITY_DEFAULT;
        List<String> peopleList = new ArrayList<>();
        Bundle extras = new Bundle();
        String channelId = "notification_channel_id_01";
        String shortcutId = null;
        String category = null;
        String groupKey = null;
        boolean groupSummary = false;
        String sortKey = null;
        Notification publicVersion = null;

        // The builder copies each field of the blank notification and the local defaults above, so
        // most calls set empty or zero values; what actually shows is the small icon, title, text,
        // timestamp and content intent.
        Notification.Builder b = new Notification.Builder(this, channelId)
                .setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, tickerView)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentInfo(contentInfo)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(largeIcon)
                .setNumber(0)
                .setProgress(progressMax, progress, progressIndeterminate);
        b.setSubText(subText)
                .setUsesChronometer(useChronometer)
                .setPriority(priority);
        for (NotificationCompat.Action action : actions) {
            addAction(b, action);
        }
        // Shows the timestamp taken from System.currentTimeMillis() when the service was created.
        b.setShowWhen(true);
        b.setLocalOnly(false)
                .setGroup(groupKey)
                .setGroupSummary(groupSummary)
                .setSortKey(sortKey);
        b.setCategory(category)
                .setColor(0)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setSound(notification.sound, notification.audioAttributes);
        for (String person : people) {
            b.addPerson(person);
        }
        Bundle carExtensionBundle = null;
        if (invisibleActions.size() > 0) {
            carExtensionBundle = new Bundle();
            Bundle carExtensions = carExtensionBundle.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle invisibleActionsBundle = new Bundle();
            for (int i = 0; i < invisibleActions.size(); i++) {
                String id = Integer.toString(i);
                NotificationCompat.Action action = invisibleActions.get(i);
                Bundle actionBundle = new Bundle();
                actionBundle.putInt("icon", 0);
                actionBundle.putCharSequence("title", null);
                actionBundle.putParcelable("actionIntent", null);

                Bundle bundle1 = new Bundle();
                bundle1.putBoolean("android.support.allowGeneratedReplies", false);
                actionBundle.putBundle("extras", bundle1);

                actionBundle.putParcelableArray("remoteInputs", null);

                actionBundle.putBoolean("showsUserInterface", false);
                actionBundle.putInt("semanticAction", 0);

                invisibleActionsBundle.putBundle(id, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionBundle.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
        }
        b.setExtras(carExtensionBundle);
        b.setRemoteInputHistory((CharSequence[]) null);
        b.setBadgeIconType(0);
        b.setShortcutId(shortcutId);
        b.setTimeoutAfter(0);
        b.setGroupAlertBehavior(0);

        // channelId is a non-empty constant, so this branch always runs and clears sound,
        // defaults, lights and vibration on the notification itself; on channel-based Android
        // versions those come from the channel instead.
        if (!TextUtils.isEmpty(channelId)) {
            b.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null);
        }
        // Both setters exist only from Android Q onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setAllowSystemGeneratedContextualActions(true);
            b.setBubbleMetadata(null);
        }

        // Promotes the service to the foreground with notification ID 111; onCreate runs before
        // the first onStartCommand, so the service is already in the foreground when the
        // MediaProjection is requested there.
        startForeground(111, b.build());
    }

    private void addAction(Notification.Builder b, NotificationCompat.Action action) {
        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, null, null);
        Bundle bundle = new Bundle();
        bundle.putBoolean("android.support.allowGeneratedReplies", false);
        actionBuilder.setAllowGeneratedReplies(false);
        bundle.putInt("android.support.action.semanticAction", 0);
        actionBuilder.setSemanticAction(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            actionBuilder.setContextual(false);
        }
        bundle.putBoolean("android.support.action.showsUserInterface", false);
        actionBuilder.addExtras(bundle);
        b.addAction(actionBuilder.build());
    }

    /**
     * Tears down in reverse of onStartCommand: capture stops first, then every session in the
     * shared manager is destroyed before the map is cleared, so no session leaves the map without
     * destroy; stopForeground(true) also removes the notification.
     */
    @Override
    public void onDestroy() {
        // Null if onStartCommand never ran or the consent's result gave no projection.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        TorriNiaHolder holder = TorriNiaHolder.getInstance();
        TorriNiaManager manager = holder.manager;
        TorriNiaManager.logger.info("TorriNia-TorriNiaManager", "deInit in");
        for (Map.Entry<Integer, TorriNiaSession> entry : manager.sessions.entrySet()) {
            entry.getValue().destroy();
        }
        manager.sessions.clear();
        stopForeground(true);
        super.onDestroy();
        AppLog.debug(TAG, "MediaRecordService on Destroy is called");
    }

    /**
     * Expects an intent carrying the screen-capture consent as resultCode (1 when absent) and data
     * extras; getMediaProjection returns null when the result is not a grant, which onDestroy
     * tolerates. START_NOT_STICKY keeps the system from restarting the service after its process
     * is killed, so a new start must bring fresh consent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand is called");
        boolean sendSuccess = true;
        int resultCode = intent.getIntExtra("resultCode", 1);
        Intent data = intent.getParcelableExtra("data");
        mediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).
                getMediaProjection(resultCode, data);
        TorriNiaHolder holder = TorriNiaHolder.getInstance();
        Context context = getApplicationContext();
        MediaProjection projection = mediaProjection;
        // The handler is created once and reused, bound to the looper of the thread running
        // onStartCommand, which is the main thread for a service.
        if (holder.handler == null) {
            holder.handler = new ChannelHandler(Looper.myLooper());
        }
        TorriNiaManager manager = holder.manager;
        ChannelHandler handler = holder.handler;
        TorriNiaManager.logger.info("TorriNia-TorriNiaManager", "init in");
        // The manager gets its context, handler and projection before any session is created
        // further down.
        manager.context = context;
        manager.handler = handler;
        holder.manager.mediaProjection = projection;
        TorriNiaHolder connectHolder = TorriNiaHolder.getInstance();
        String deviceName = DeviceUtils.getDeviceName();
        String uuid = DeviceUtils.getUuid();
        boolean connected = false;
        // Without a uuid no device can be described, so sendSuccess becomes false and the service
        // stops itself at the end instead of connecting.
        if (uuid == null) {
            AppLog.error("PlayerSourceManager", "get uuid for usb cast failed");
            sendSuccess = false;
        } else {
            int myPid = Process.myPid();
            DeviceInfo device = new DeviceInfo(deviceName, uuid, 7, "127.0.0.1", myPid);
            device.localIp = "127.0.0.1";
            TorriNiaManager discoveryManager = connectHolder.manager;
            TorriNiaManager.logger.info("TorriNia-TorriNiaManager", "stopDiscovery.");
            // Looks up an existing connection registered under this process's pid; none means
            // there is no discovery to stop.
            TorriNiaStateMachine connection = discoveryManager.findConnection(Process.myPid());
            if (connection != null) {
                TorriNiaSession.log.info("TorriNia-TorriNiaSession", "stopDiscovery.");
                // stop discovery before connecting
                connection.sendCommand(19);
            }
            TorriNiaManager connectManager = connectHolder.manager;
            ProjectionMode projectMode = ProjectionMode.MIRROR;
            // devices of type 7 are bound to this process's own pid
            int pid = device.deviceType == 7 ? Process.myPid() : device.pid;
            // Check, create and connect run under the manager's lock, so callers that also lock
            // the manager cannot both create a session for the same pid.
            synchronized (connectManager) {
                TorriNiaManager.logger.info("TorriNia-TorriNiaManager",
                        "connect device pid " + pid + ", device: " + device.toString() + ", projectMode: "
                                + projectMode);
                // For type 7 the duplicate-pid check is skipped, so a new session is always
                // created for this process; when connectDevice returns false the session is
                // removed again rather than left in the map.
                if (device.deviceType != 7 && connectManager.sessions.containsKey(pid)) {
                    TorriNiaManager.logger.info("TorriNia-TorriNiaManager",
                            "have create a session by this pid, should be disconnect it first.");
                } else if (!connectManager.createSession(pid).connectDevice(device, projectMode)) {
                    connectManager.removeSession(pid);
                } else {
                    connected = true;
                }
            }
            // A failed local connect is reported through notifyState as CONNECTFAILED; unlike a
            // missing uuid, this does not stop the service.
            if (!connected && device.deviceType == 7) {
                connectManager.notifyState(pid, device, TorriNiaManager.ConnectState.CONNECTFAILED, 10,
                        projectMode);
            }
        }
        if (!sendSuccess) {
            // Stops through the application instance; onDestroy then stops the projection obtained
            // above and clears the sessions.
            KpApplication.instance.stopService(new Intent(KpApplication.instance, MediaRecordService.class));
        }
        return START_NOT_STICKY;
    }
}
