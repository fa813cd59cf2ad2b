package com.huawei.kassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.kassistant.ui.activity.MainActivity;
import com.huawei.kassistant.ui.activity.PrivacyGrantActivity;
import com.huawei.kassistant.ui.activity.WebActivity;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of the first-launch consent screen and of the consent being remembered on the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunAsksConsentThenRemembersIt() {
        Phone phone = new Phone().launch().waitFor(3000);
        assertEquals(PrivacyGrantActivity.class, phone.current().getClass());
        // the link at the end of the consent text opens the user agreement
        Spanned consent = (Spanned) ((TextView) phone.find("tv_privacy")).getText();
        // The first ClickableSpan in the consent text is clicked directly, with the text view as
        // its widget.
        consent.getSpans(0, consent.length(), ClickableSpan.class)[0].onClick(phone.find("tv_privacy"));
        // Lets the started WebActivity come up before the check.
        phone.settle();
        assertEquals(WebActivity.class, phone.current().getClass());
        assertEquals("file:///android_asset/webview/user_agreement.html",
                shadowOf((WebView) phone.find("wb_user_agreement")).getLastLoadedUrl());
        phone.back();
        phone.click("agree_agreement");
        assertEquals(MainActivity.class, phone.current().getClass());

        // A new launch that clicks nothing lands on the main screen, so the consent was stored.
        Phone again = new Phone().launch().waitFor(3000);
        assertEquals(MainActivity.class, again.current().getClass());
    }

    @Test
    public void disagreeClosesTheApp() {
        Phone phone = new Phone().launch().waitFor(3000);
        phone.click("disagree_agreement");
        // Disagreeing leaves no activity at all.
        assertTrue(phone.current() == null);
    }
}
