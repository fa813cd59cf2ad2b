package com.huawei.kassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.kassistant.ui.activity.MainActivity;
import com.huawei.kassistant.ui.activity.PrivacyGrantActivity;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunAsksConsentThenRemembersIt() {
        Phone phone = new Phone().launch().waitFor(3000);
        assertEquals(PrivacyGrantActivity.class, phone.current().getClass());
        phone.click("agree_agreement");
        assertEquals(MainActivity.class, phone.current().getClass());

        Phone again = new Phone().launch().waitFor(3000);
        assertEquals(MainActivity.class, again.current().getClass());
    }

    @Test
    public void disagreeClosesTheApp() {
        Phone phone = new Phone().launch().waitFor(3000);
        phone.click("disagree_agreement");
        assertTrue(phone.current() == null);
    }
}
