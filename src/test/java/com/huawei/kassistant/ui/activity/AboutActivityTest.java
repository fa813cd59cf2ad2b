package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The page the web screen loaded, read from the app's own assets. */
    static String page(Phone phone) throws Exception {
        String url = shadowOf((WebView) phone.find("wb_user_agreement")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = phone.current().getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aboutShowsVersionAndOpensBothDocuments() throws Exception {
        Phone phone = MainActivityTest.mainScreen().click("main_menu").tap("About");
        assertEquals("Projection assistant 1.0.13", MainActivityTest.text(phone, "more_version_info"));

        phone.click("more_privacy");
        assertEquals(WebActivity.class, phone.current().getClass());
        assertEquals("User agreement", MainActivityTest.text(phone, "web_title_back"));
        assertTrue(page(phone).contains("<h1>User agreement</h1>"));
        phone.click("web_title_back");

        phone.click("more_open_source");
        assertEquals("Open source software notice", MainActivityTest.text(phone, "web_title_back"));
        assertTrue(page(phone).contains("<h1>Open source software notice</h1>"));
        phone.back();
        assertEquals(AboutActivity.class, phone.current().getClass());
        phone.click("about_back");
        assertEquals(MainActivity.class, phone.current().getClass());
    }
}
