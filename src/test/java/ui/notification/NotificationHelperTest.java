package ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.AboutActivity;
import com.huawei.kassistant.ui.activity.MainActivity;
import host.Phone;
import host.StatusBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    static String shown(int id) {
        StatusBarNotification[] all = StatusBar.notifications();
        assertEquals(1, all.length);
        assertEquals(1000, all[0].getId());
        Notification notification = all[0].getNotification();
        assertEquals("kAssistantNotification", notification.getChannelId());
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingANotificationOpensTheMainScreen() {
        Phone phone = new Phone().launch().waitFor(3000).click("agree_agreement");
        MainActivity main = (MainActivity) phone.current();

        // the PC's Bluetooth audio link drops
        main.projectionFragment.wifiFragment.onConnectionChanged(false);
        phone.settle();
        assertEquals("Bluetooth connection failed", shown(R.id.notification_tile));
        assertEquals("Tap to connect the PC audio again", shown(R.id.notification_content));
        phone.click("main_menu").tap("About");
        assertEquals(AboutActivity.class, phone.current().getClass());
        StatusBar.tapLatest(phone);
        assertSame(main, phone.current());
        assertTrue(main.getIntent().getBooleanExtra("btReconnect", false));
        assertEquals(0, StatusBar.notifications().length);

        // the link to the PC ends: the disconnect notice replaces any other, and opens the main screen only
        main.projectionFragment.wifiFragment.onConnectionChanged(false);
        main.projectionFragment.wifiFragment.onDisconnected();
        phone.settle();
        assertEquals("Disconnected", shown(R.id.notification_tile));
        StatusBar.tapLatest(phone);
        assertSame(main, phone.current());
        assertFalse(main.getIntent().getBooleanExtra("btReconnect", false));

        // Bluetooth back: the failure notice goes
        main.projectionFragment.wifiFragment.onConnectionChanged(false);
        main.projectionFragment.wifiFragment.onConnectionChanged(true);
        assertEquals(0, StatusBar.notifications().length);
    }
}
