// Stand-in for the phone: its own files, put into Robolectric's MediaStore.
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The phone's own files: puts them into Robolectric's MediaStore the way a phone app saving a file does, a row
 * in the folder for its kind (Pictures, Movies, Music, Download) with its name, type, size and date, and the
 * bytes in the file the row points at.
 */
public final class PhoneFiles {
    private PhoneFiles() {
    }

    /** Saves one file on the phone, last modified at the given time (ms). */
    public static Uri add(String name, byte[] bytes, long modified) {
        // The type decides both the MIME_TYPE column and the folder the row goes into.
        String mime = mimeOf(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Chosen by the type's prefix: "song.mp3" gives audio/mpeg and Music/. Text, PDF, DOCX and
        // unknown types all land in Download/.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mime.startsWith("image/") ? "Pictures/"
                : mime.startsWith("video/") ? "Movies/" : mime.startsWith("audio/") ? "Music/" : "Download/");
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        // The column holds seconds and the argument milliseconds, so 90_500 ms is stored as 90.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), values);
        // the bytes go to the path the store gave the row, as an app with legacy storage writes them
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The folder for the kind may not exist yet, and Files.write does not create parent
            // folders.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            // Set after writing, since writing stamps the file with the current time. The file
            // keeps the full milliseconds that the row lost.
            file.setLastModified(modified);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return uri;
    }

    /** Copies every file of a folder of the computer onto the phone, keeping names and dates. */
    public static void addFolder(File dir) {
        // listFiles gives null when dir is not a folder or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("no folder " + dir);
        }
        for (File file : files) {
            // Subfolders are skipped, not walked, and listFiles names the files in no guaranteed
            // order.
            if (file.isFile()) {
                try {
                    add(file.getName(), Files.readAllBytes(file.toPath()), file.lastModified());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /** The type the phone gives a file by its extension. */
    private static String mimeOf(String name) {
        // The text after the last dot, lower-cased without the default locale: "IMG.JPG" gives
        // "jpg". A name with no dot is taken whole and ends up as application/octet-stream.
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default: return "application/octet-stream";
        }
    }
}
