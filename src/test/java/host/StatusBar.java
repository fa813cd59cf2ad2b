// Stand-in for the phone: its notification shade: what the app has posted, and the user's tap.
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's notification shade: what the app has posted, and the user tapping a notification.
 */
public final class StatusBar {
    /**
     * Only static helpers; never instantiated.
     */
    private StatusBar() {
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static StatusBarNotification[] notifications() {
        return manager().getActiveNotifications();
    }

    /** Taps the newest notification: its content intent is sent, and an auto-cancel one goes away. */
    public static Phone tapLatest(Phone phone) {
        StatusBarNotification[] shown = notifications();
        if (shown.length == 0) {
            throw new IllegalStateException("no notification");
        }
        // The last of the active notifications is the one tapped.
        StatusBarNotification latest = shown[shown.length - 1];
        Notification notification = latest.getNotification();
        StringBuilder out = new StringBuilder("[phone] notification: ");
        if (notification.contentView != null) {
            // the app's own layout: its views show the title and the text
            Phone.describe(notification.contentView.apply(RuntimeEnvironment.getApplication(), null), 1, out.append('\n'));
        } else {
            // Without the app's own layout, title and text come from the extras; a missing one
            // prints as "null".
            out.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);
        try {
            // A cancelled PendingIntent fails the test instead of being ignored.
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        // Only auto-cancel notifications leave the shade; others stay for later taps.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager().cancel(latest.getTag(), latest.getId());
        }
        // Runs what the sent intent posted before the caller looks at the screen.
        return phone.settle();
    }
}
