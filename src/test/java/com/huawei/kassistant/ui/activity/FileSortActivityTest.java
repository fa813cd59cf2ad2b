package com.huawei.kassistant.ui.activity;

import static org.junit.Assert.assertEquals;

import app.assistant.core.ui.adapter.FileListAdapter;
import app.projection.FileFragmentTest;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests of the per-type file list and of its sort menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSortActivityTest {
    static List<String> names(Phone phone) {
        List<String> names = new ArrayList<>();
        for (FileListAdapter.FileItem item : ((FileSortActivity) phone.current()).items) {
            names.add(item.file.name);
        }
        return names;
    }

    /**
     * Menu positions are 0 for Date, 1 for Size and 2 for Name.
     */
    static String menuLabel(Phone phone, int position) {
        return ((FileSortActivity) phone.current()).sortMenu.itemViews[position].getText().toString();
    }

    @Test
    public void typeTileListsItsFilesAndTheMenuSortsTheSameKeyAgainFlips() throws Exception {
        Phone phone = FileFragmentTest.filesTab().click("item_file_sort_document");
        assertEquals("Documents", MainActivityTest.text(phone, "file_sort_type"));
        // A type tile lists only files of that type.
        assertEquals(List.of("report.pdf", "notes.txt"), names(phone));
        phone.click("file_sort_back").click("item_file_sort_image");
        assertEquals("Images", MainActivityTest.text(phone, "file_sort_type"));
        assertEquals(List.of("Photo.JPG"), names(phone));

        // the "All files" row: every type, newest first, as the menu's default shows
        phone.click("file_sort_back").tap("All files");
        assertEquals(List.of("Photo.JPG", "data.bin", "song.mp3", "clip.mp4", "report.pdf", "notes.txt"),
                names(phone));
        phone.click("file_sort_menu");
        // The arrow gives the direction: the default Date ↓ is newest first.
        assertEquals("Date \u2193", menuLabel(phone, 0));

        // A new key starts descending: Size puts the largest first.
        phone.tap("Size");
        assertEquals(List.of("clip.mp4", "song.mp3", "Photo.JPG", "report.pdf", "notes.txt", "data.bin"),
                names(phone));
        assertEquals("Size \u2193", menuLabel(phone, 1));
        // Tapping the current key's label again gives exactly the reverse order and flips the
        // arrow to ↑.
        phone.click("file_sort_menu").tap("Size \u2193");
        assertEquals(List.of("data.bin", "notes.txt", "report.pdf", "Photo.JPG", "song.mp3", "clip.mp4"),
                names(phone));
        assertEquals("Size \u2191", menuLabel(phone, 1));

        // Name starts ascending and ignores case, so Photo.JPG falls between notes.txt and
        // report.pdf.
        phone.click("file_sort_menu").tap("Name");
        assertEquals(List.of("clip.mp4", "data.bin", "notes.txt", "Photo.JPG", "report.pdf", "song.mp3"),
                names(phone));
        assertEquals("Name \u2191", menuLabel(phone, 2));
        // Choosing Date again gives newest first even after Name; tapping its ↓ label then
        // reverses to oldest first.
        phone.click("file_sort_menu").tap("Date");
        assertEquals(List.of("Photo.JPG", "data.bin", "song.mp3", "clip.mp4", "report.pdf", "notes.txt"),
                names(phone));
        phone.click("file_sort_menu").tap("Date \u2193");
        assertEquals(List.of("notes.txt", "report.pdf", "clip.mp4", "song.mp3", "data.bin", "Photo.JPG"),
                names(phone));
    }
}
