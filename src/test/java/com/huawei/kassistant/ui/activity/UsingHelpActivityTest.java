package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.Phone;
import ui.widget.CenteredImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of the help topic list and of the sections each topic shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UsingHelpActivityTest {
    static int shown(Phone phone, String id) {
        return phone.find(id).getVisibility();
    }

    @Test
    public void topicListOpensEachTopic() {
        Phone phone = MainActivityTest.mainScreen().click("main_menu").tap("Help");
        // The list holds 13 topics.
        assertEquals(13, ((RecyclerView) phone.find("more_using_help_items")).getAdapter().getItemCount());
        phone.tap("What does the app do?");
        assertEquals(UsingHelpDetailActivity.class, phone.current().getClass());
        assertEquals("What does the app do?", MainActivityTest.text(phone, "user_help_detail_title"));
        assertTrue(MainActivityTest.text(phone, "user_help_detail").startsWith("It projects the screen"));
        phone.click("user_help_back");
        assertEquals(UsingHelpActivity.class, phone.current().getClass());
    }

    @Test
    public void topicsWithTheirOwnSections() {
        Phone phone = MainActivityTest.mainScreen().click("main_menu").tap("Help");
        // These are every section the detail screen can show; for each topic exactly one is
        // VISIBLE and the rest are GONE.
        String[] ids = {"user_help_detail", "ll_faq_no_devices", "sv_faq_accessibility", "ll_faq_delete_file",
            "ll_faq_delete_notification"};
        // titles and sections are paired by index.
        String[] titles = {"How do I delete a received file?", "How do I turn off the notifications?",
            "Why is no PC found?", "How do I turn on the accessibility service?"};
        String[] sections = {"ll_faq_delete_file", "ll_faq_delete_notification", "ll_faq_no_devices",
            "sv_faq_accessibility"};
        // topics 2, 3, 8 and 9
        for (int i = 0; i < titles.length; i++) {
            phone.tap(titles[i]);
            for (String id : ids) {
                // The message names the topic and the id, so a failure shows which pair broke.
                assertEquals(titles[i] + " " + id, id.equals(sections[i]) ? View.VISIBLE : View.GONE, shown(phone, id));
            }
            // Back to the list before the next title is tapped.
            phone.back();
        }
        // topic 9 draws the switch in place of the placeholder
        phone.tap(titles[3]);
        Spanned text = (Spanned) ((TextView) phone.find("tv_faq_accessibility")).getText();
        CenteredImageSpan[] icon = text.getSpans(0, text.length(), CenteredImageSpan.class);
        assertEquals(1, icon.length);
        // The icon span covers a '*' placeholder character in the text.
        assertEquals('*', text.charAt(text.getSpanStart(icon[0])));
    }
}
