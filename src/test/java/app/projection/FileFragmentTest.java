package app.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.assistant.core.ui.adapter.FileListAdapter;
import com.huawei.kassistant.ui.activity.MainActivity;
import host.Phone;
import host.PhoneFiles;
import model.scan.FileScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    /** A phone with a few files of every type over three days, the app on its files tab with storage allowed. */
    public static Phone filesTab() throws Exception {
        // 10 s in the past, so no file is dated after the scan. The 1000 ms steps fix the order of
        // files within a day.
        long now = System.currentTimeMillis() - 10000;
        PhoneFiles.add("Photo.JPG", new byte[2048], now);
        PhoneFiles.add("data.bin", new byte[1], now - 1000);
        PhoneFiles.add("song.mp3", new byte[5000], now - DAY);
        PhoneFiles.add("clip.mp4", new byte[70000], now - DAY - 1000);
        PhoneFiles.add("report.pdf", new byte[300], now - 5 * DAY);
        PhoneFiles.add("notes.txt", new byte[10], now - 5 * DAY - 1000);
        Phone phone = openFilesTab();
        return scanned(phone.answerPermissions(true));
    }

    static Phone openFilesTab() {
        // a fresh app process: no scanner left over from an earlier one
        FileScanner.instance = null;
        return new Phone().launch().waitFor(3000).click("agree_agreement").click("footer_tab_files");
    }

    /** Lets the scan the app started on its worker thread come back to the screen. */
    public static Phone scanned(Phone phone) throws Exception {
        // An empty task queued behind the app's scan: once it finishes within 5 s the scan has
        // run, provided the executor runs tasks in submission order.
        FileScanner.getInstance().executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The scan's result is posted to the main thread, and settle lets it land.
        return phone.settle();
    }

    static List<String> rows(Phone phone) {
        List<String> rows = new ArrayList<>();
        for (FileListAdapter.FileItem item : ((MainActivity) phone.current()).fileFragment.items) {
            // Type 2 rows are files; every other row is named by its text, and a row without text
            // reads "null".
            rows.add(item.type == 2 ? item.file.name : String.valueOf(item.text));
        }
        return rows;
    }

    @Test
    public void listsPhoneFilesByDayNewestFirst() throws Exception {
        Phone phone = filesTab();
        String fiveDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                .format(System.currentTimeMillis() - 10000 - 5 * DAY);
        // 11 rows: the categories row, a row with no text, three day titles and six files.
        assertEquals(List.of("Categories", "null", "Today", "Photo.JPG", "data.bin", "Yesterday", "song.mp3",
                "clip.mp4", fiveDaysAgo, "report.pdf", "notes.txt"), rows(phone));
        RecyclerView list = (RecyclerView) phone.find("all_file_list");
        assertEquals(11, list.getAdapter().getItemCount());
        // the gap reserved above each day's title is the one painted
        Canvas canvas = new Canvas();
        list.draw(canvas);
        ShadowCanvas painted = shadowOf(canvas);
        int titles = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            // Position 0 is skipped; view type 0 is a day title.
            if (position > 0 && list.getAdapter().getItemViewType(position) == 0) {
                titles++;
                // The painted rectangle must span the row's width and exactly the gap between the
                // row's top and the decoration height above it.
                int gap = list.getLayoutManager().getTopDecorationHeight(row);
                assertTrue(IntStream.range(0, painted.getRectPaintHistoryCount()).mapToObj(painted::getDrawnRect)
                        .anyMatch(r -> r.left == row.getLeft() && r.top == row.getTop() - gap
                                && r.right == row.getRight() && r.bottom == row.getTop()));
            }
        }
        // Without this, a layout that showed no titles would pass the loop with nothing checked.
        assertTrue(titles > 0);

        // a file saved meanwhile shows after pulling the list down
        PhoneFiles.add("new.txt", new byte[5], System.currentTimeMillis());
        scanned(phone.pull("all_file_refresh"));
        // Index 3 is the first file under Today, so the newest file must be there.
        assertEquals("new.txt", rows(phone).get(3));
    }

    @Test
    public void noFilesShowsEmptyNotice() throws Exception {
        Phone phone = scanned(openFilesTab().answerPermissions(true));
        assertEquals("No files found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) phone.find("all_file_list")).getAdapter().getItemCount());
    }

    @Test
    public void deniedStorageAsksAgainThenSendsToSettings() throws Exception {
        Phone phone = openFilesTab().answerPermissions(false);
        assertEquals("Storage access was denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, phone.find("permission_layout").getVisibility());
        // the tiles are closed while access is missing
        phone.click("item_file_sort_image");
        // Still on the main screen: the image tile opened nothing.
        assertEquals(MainActivity.class, phone.current().getClass());

        // denied once: the app asks again
        phone.click("open_permission").answerPermissions(false);
        // No intent left the app, so the second request was a new permission prompt.
        assertTrue(phone.outside.isEmpty());
        // denied for good: the app's settings page opens
        phone.click("open_permission");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.outside.get(0).getAction());
        assertEquals("package:com.huawei.kassistant", phone.outside.get(0).getDataString());

        // allowed there: back in the app the files are listed
        PhoneFiles.add("a.txt", new byte[3], System.currentTimeMillis());
        // Granted on the application directly, as the settings page would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning to the app rescans, so the file added while away is listed.
        scanned(phone.leaveAndReturn());
        assertEquals(View.GONE, phone.find("permission_layout").getVisibility());
        assertEquals("a.txt", rows(phone).get(3));
    }
}
