/*
 * Shows and cancels this app's connection notifications on one high-importance channel. The
 * constructor registers the channel before either show method can post to it. Both show methods
 * fill the same custom layout and post under one fixed ID. A new notification therefore replaces
 * the one on screen, and cancelNotification removes whichever is showing. Tapping either
 * notification opens MainActivity; the connect-failed one also adds a btReconnect extra.
 */
package ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.MainActivity;

public class NotificationHelper extends ContextWrapper {
    //指定要构建的渠道的ID
    private static final String CHANNEL_ID = "kAssistantNotification";
    /**
     * Starts null and is filled by getNotificationManager(), so call that method rather than
     * reading the field.
     */
    public NotificationManager notificationManager;
    /**
     * Shared by both notifications, so only one of them is shown at a time.
     */
    private static final int KAS_NOTIFY_ID = 1000;
    private static final int PENDING_INTENT_REQUEST_CODE_HOME = 0;
    /**
     * Separate request codes keep the two PendingIntents distinct. With the same code, the intents
     * would compare equal, since extras are ignored in that comparison, and both notifications
     * would share one PendingIntent.
     */
    private static final int PENDING_INTENT_REQUEST_CODE_BT_RECONNECT = 1;

    public NotificationHelper(Context base) {
        super(base);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.noti_channel_default),
                NotificationManager.IMPORTANCE_HIGH);
        //通知灯颜色
        channel.setLightColor(Color.GREEN);
        //在锁屏界面上显示此频道的通知
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * 取消通知
     */
    public void cancelNotification() {
        getNotificationManager().cancel(KAS_NOTIFY_ID);
    }

    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * 连接失败的通知
     */
    public void showConnectFailedNotification(){
        RemoteViews btDisconnectNotification = new RemoteViews(getPackageName(),R.layout.disconnect_notification);
        String notificationTitle = getString(R.string.bt_connect_failed);
        String notificationContent = getString(R.string.bt_connect_failed_content);

        btDisconnectNotification.setTextViewText(R.id.notification_tile, notificationTitle);
        btDisconnectNotification.setTextViewText(R.id.notification_content,notificationContent);

        Intent intent = new Intent(this,MainActivity.class);
        // With SINGLE_TOP, if MainActivity is already on top it receives this intent through
        // onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("btReconnect",true);
        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent for this request code but replaces
        // its extras with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE_BT_RECONNECT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setCustomContentView(btDisconnectNotification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        getNotificationManager().notify(KAS_NOTIFY_ID, builder.build());
    }

    /**
     * 断联的通知
     */
    public void showDisconnectNotification() {
        RemoteViews btDisconnectNotification = new RemoteViews(getPackageName(),R.layout.disconnect_notification);
        String notificationTitle = getString(R.string.notification_disconnect_title);
        String notificationContent = getString(R.string.notification_disconnect_detail);

        btDisconnectNotification.setTextViewText(R.id.notification_tile, notificationTitle);
        btDisconnectNotification.setTextViewText(R.id.notification_content,notificationContent);

        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this request code and creates
        // a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE_HOME, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setCustomContentView(btDisconnectNotification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        getNotificationManager().notify(KAS_NOTIFY_ID, builder.build());
    }

}
