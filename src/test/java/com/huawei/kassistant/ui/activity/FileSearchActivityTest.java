package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.projection.FileFragmentTest;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests of the file search screen, run against the files FileFragmentTest puts on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
    /**
     * Reads the activity's allItems in their order, not the rows on screen.
     */
    static List<String> found(Phone phone) {
        List<String> names = new ArrayList<>();
        ((FileSearchActivity) phone.current()).allItems.forEach(item -> names.add(item.file.name));
        return names;
    }

    @Test
    public void typingFiltersNamesIgnoringCase() throws Exception {
        Phone phone = FileFragmentTest.filesTab().click("all_file_search");
        assertEquals(FileSearchActivity.class, phone.current().getClass());

        phone.type("search_input", "P");
        // "P" matches anywhere in a name and in any case: Photo.JPG, song.mp3, clip.mp4 and
        // report.pdf, but neither data.bin nor notes.txt. The All files date order is kept.
        assertEquals(List.of("Photo.JPG", "song.mp3", "clip.mp4", "report.pdf"), found(phone));
        assertEquals("4 results", MainActivityTest.text(phone, "search_result"));
        assertEquals(4, ((RecyclerView) phone.find("search_list")).getAdapter().getItemCount());

        // The lowercase full name still matches the uppercase extension.
        phone.type("search_input", "photo.jpg");
        assertEquals(List.of("Photo.JPG"), found(phone));
        // The count text is not made singular: one match reads "1 results".
        assertEquals("1 results", MainActivityTest.text(phone, "search_result"));
        assertEquals(View.GONE, phone.find("search_empty").getVisibility());

        phone.type("search_input", "xyz");
        // With no match the empty view is shown and the count is hidden.
        assertEquals(View.VISIBLE, phone.find("search_empty").getVisibility());
        assertEquals(View.GONE, phone.find("search_result").getVisibility());

        phone.click("search_back");
        assertEquals(MainActivity.class, phone.current().getClass());
    }

    @Test
    public void searchFromTheTypeScreen() throws Exception {
        Phone phone = FileFragmentTest.filesTab().click("item_file_sort_audio").click("file_sort_search");
        // Opened from the audio screen, "MP" still finds the video as well as the song.
        phone.type("search_input", "MP");
        // the whole phone is searched, not only the type shown
        assertEquals(List.of("song.mp3", "clip.mp4"), found(phone));
        phone.back();
        assertEquals(FileSortActivity.class, phone.current().getClass());
    }
}
