package ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.AboutActivity;
import com.huawei.kassistant.ui.activity.MainActivity;
import host.Phone;
import host.PhoneWifi;
import host.StatusBar;
import host.WifiPcHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pc.WifiPc;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifi.class)
public class NotificationHelperTest {
    private WifiPc pc;

    @After
    public void tearDown() {
        WifiPcHost.end(pc);
    }

    /** The text of a view in the app's one notification. */
    public static String shown(int id) {
        StatusBarNotification[] all = StatusBar.notifications();
        assertEquals(1, all.length);
        assertEquals(1000, all[0].getId());
        Notification notification = all[0].getNotification();
        assertEquals("kAssistantNotification", notification.getChannelId());
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theEndOfTheLinkIsNotifiedAndTheNoticeOpensTheMainScreen() throws Exception {
        pc = new WifiPc("MY-PC", "123456");
        Phone phone = WifiPcHost.connect(pc);
        MainActivity main = (MainActivity) phone.current();
        phone.click("main_menu").tap("About");
        assertEquals(AboutActivity.class, phone.current().getClass());

        // the PC ends the cast while the user is on another screen
        pc.shutDown();
        WifiPcHost.await(phone, () -> StatusBar.notifications().length == 1, 5000);
        assertEquals("Disconnected", shown(R.id.notification_tile));
        StatusBar.tapLatest(phone);
        assertSame(main, phone.current());
        assertFalse(main.getIntent().getBooleanExtra("btReconnect", false));
    }
}
