package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The About screen, and the two documents it opens in the web screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The page the web screen loaded, which is in the app's own assets. */
    static String loaded(Phone phone) throws Exception {
        String url = shadowOf((WebView) phone.find("wb_user_agreement")).getLastLoadedUrl();
        // Opening the asset shows the URL names a real file in the app's assets; a missing one
        // makes AssetManager.open throw IOException.
        phone.current().getAssets().open(url.replace("file:///android_asset/", "")).close();
        return url;
    }

    @Test
    public void aboutShowsVersionAndOpensBothDocuments() throws Exception {
        Phone phone = MainActivityTest.mainScreen().click("main_menu").tap("About");
        // This literal fails whenever the app's version name changes.
        assertEquals("Projection assistant 1.0.13", MainActivityTest.text(phone, "more_version_info"));

        phone.click("more_privacy");
        assertEquals(WebActivity.class, phone.current().getClass());
        assertEquals("User agreement", MainActivityTest.text(phone, "web_title_back"));
        assertEquals("file:///android_asset/webview/user_agreement.html", loaded(phone));
        // The title bar's back returns to About, where the second document is opened.
        phone.click("web_title_back");

        phone.click("more_open_source");
        assertEquals("Open source software notice", MainActivityTest.text(phone, "web_title_back"));
        assertEquals("file:///android_asset/webview/open_source_software_notice.html", loaded(phone));
        // The system back returns to About as well.
        phone.back();
        assertEquals(AboutActivity.class, phone.current().getClass());
        phone.click("about_back");
        assertEquals(MainActivity.class, phone.current().getClass());
    }
}
