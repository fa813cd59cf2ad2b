/*
 * Static file helpers: SHA-256 hashing of byte arrays, streams and paths; extension-to-MIME
 * lookup; sorting of file lists; and saving a received file into the public Downloads/kassistant
 * folder. saveToDownloads picks a free name and creates the file. It then registers the file in
 * MediaStore through insertMediaRecord and copies the source bytes into the record's file
 * descriptor. The comparators are built once in the static block from the key functions, and
 * comparatorFor chooses among them.
 */
package app.util;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.filetransfer.FileShareInfo;
import app.log.AppLog;
import app.log.LogUtil;
import com.huawei.kassistant.KpApplication;
import model.file.FileEntity;
import model.file.FileType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FileUtils
 */
public class FileUtils {
    public enum SortOrder {
        FILE_DATE,
        FILE_SIZE,
        FILE_NAME
    }

    public static final String TAG;

    /**
     * Uppercase hex table indexed by a 4-bit value, so index 10 gives 'A'; toHex output is
     * uppercase, while sha256Hex output is lowercase.
     */
    public static final char[] HEX_DIGITS;

    public static final Comparator<FileEntity> BY_MODIFIED_TIME;

    public static final Comparator<FileEntity> BY_SIZE;

    public static final Comparator<FileEntity> BY_NAME;

    /**
     * createTempFile
     */
    public static File createTempFile() throws IOException {
        // The fixed name means every call returns the same file in the external cache directory
        // and reuses it when it exists, so earlier contents stay until overwritten.
        File file = new File(KpApplication.instance.getExternalCacheDir(), "cacheFile.tmp");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("create temp file failed");
        }
        return file;
    }

    /**
     * Adds a MediaStore Files row describing file and returns the insert result; saveToDownloads
     * treats a null result as failure.
     */
    public static Uri insertMediaRecord(final File file, final String mimeType, final long fileSize) throws IOException {
        final ContentValues values = new ContentValues();
        values.put("_display_name", file.getName());
        values.put("_data", file.getCanonicalPath());
        values.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000L));
        values.put("_size", Long.valueOf(fileSize));
        final String fileExt = getFileExtension(file.getName());
        final String type = getMimeType(fileExt);
        // The caller's mimeType is stored only for an extension the platform can't map. For
        // example, 'a.xyz' without a mapping stores mimeType, 'a.pdf' stores the mapped type, and
        // a name with no extension stores the empty string from getMimeType.
        if (!TextUtils.isEmpty(fileExt) && TextUtils.isEmpty(type)) {
            values.put("mime_type", mimeType);
        } else {
            values.put("mime_type", type);
        }
        return KpApplication.instance.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * Returns the 32-byte SHA-256 digest of the first byteLength bytes of array. The result is an
     * empty array when byteLength exceeds 4096 or SHA-256 is unavailable.
     */
    public static byte[] sha256Bytes(final byte[] array, int byteLength) {
        if (byteLength > 4096) {
            AppLog.error(FileUtils.TAG, "content buffer too big");
            return new byte[0];
        }
        try {
            final MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(array, 0, byteLength);
            // The digest is converted to hex and back: 32 bytes give 64 characters, and each pair
            // such as "FF" parses to 255, which narrows to byte -1, so the output equals the
            // digest bytes.
            final String hexArray = toHex(instance.digest());
            if (hexArray.length() == 0) {
                byteLength = 0;
            } else {
                byteLength = hexArray.length() / 2;
            }
            final byte[] byteHex = new byte[byteLength];
            for (int i = 0; i < byteLength; ++i) {
                final int idx = i * 2;
                byteHex[i] = Integer.valueOf(hexArray.substring(idx, idx + 2), 16).byteValue();
            }
            return byteHex;
        } catch (final NoSuchAlgorithmException ex) {
            AppLog.error(FileUtils.TAG, "get file SHA 256 failed!");
            return new byte[0];
        }
    }

    /**
     * Never returns null, because a null uri or a null stream from the ContentResolver both become
     * an IOException; the caller must close the returned stream.
     */
    public static InputStream openUriStream(final Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("open file input stream failed: null uri");
        }
        final InputStream inputStream = KpApplication.instance.getContentResolver().openInputStream(uri);
        if (inputStream != null) {
            return inputStream;
        }
        throw new IOException("open file input stream failed");
    }

    /**
     * Returns a new reversed comparator for FILE_SIZE and FILE_DATE, and the shared BY_NAME itself
     * for FILE_NAME; a null sortOrder makes the switch throw NullPointerException.
     */
    public static Comparator<FileEntity> comparatorFor(final SortOrder sortOrder) {
        Comparator<FileEntity> comparator = null;
        switch (sortOrder) {
            case FILE_SIZE: {
                comparator = FileUtils.BY_SIZE;
                break;
            }
            case FILE_NAME: {
                // names sort ascending, dates and sizes descending
                return FileUtils.BY_NAME;
            }
            case FILE_DATE:
            default: {
                comparator = FileUtils.BY_MODIFIED_TIME;
                break;
            }
        }
        return comparator.reversed();
    }

    /**
     * Returns the text after the last dot: 'a.tar.gz' gives 'gz' and '.bashrc' gives 'bashrc',
     * while 'a.' and 'noext' both give the empty string.
     */
    public static String getFileExtension(final String s) {
        final int lastIndexOf = s.lastIndexOf(".");
        if (lastIndexOf >= 0 && lastIndexOf < s.length() - 1) {
            return s.substring(lastIndexOf + 1);
        }
        return "";
    }

    /**
     * Hashes the whole stream in 1024-byte chunks and returns lowercase hex, or the empty string
     * on a read error; the stream is always closed here, even on success.
     */
    public static String sha256Hex(final InputStream in) {
        final byte[] bytes = new byte[1024];
        try {
            final MessageDigest instance = MessageDigest.getInstance("SHA-256");
            int length;
            while ((length = in.read(bytes)) > 0) {
                instance.update(bytes, 0, length);
            }
            final StringBuilder sb = new StringBuilder();
            for (final byte b : instance.digest()) {
                // Masking turns byte -1 into 255, which gives 'ff'; a one-digit value such as 'a'
                // for 10 gets a leading zero, so each byte takes exactly two characters.
                final String toHex = Integer.toHexString(b & 0xFF);
                if (toHex.length() == 1) {
                    sb.append("0");
                }
                sb.append(toHex);
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException ex) {
            AppLog.error(FileUtils.TAG, "get file SHA256 failed!");
        } finally {
            AppLog.info(FileUtils.TAG, "get file SHA256 finish");
            IoUtils.closeQuietly(in);
        }
        return "";
    }

    /**
     * A path that can't be opened gives the empty string here; read failures are turned into the
     * empty string inside sha256Hex.
     */
    public static String sha256OfPath(final String pathname) {
        try {
            return sha256Hex(new FileInputStream(pathname));
        } catch (IOException ex) {
            AppLog.error(FileUtils.TAG, "get file SHA256 failed!");
            return "";
        }
    }

    /**
     * Merges every non-null list in the map into one new list, sorted newest first. A null or
     * empty map yields the immutable Collections.emptyList(), while a map that holds only empty
     * lists yields an empty ArrayList.
     */
    public static List<FileEntity> flattenSorted(final HashMap<FileType, ArrayList<FileEntity>> hashMap) {
        if (hashMap != null) {
            if (!hashMap.isEmpty()) {
                final ArrayList<FileEntity> list = new ArrayList<FileEntity>();
                for (final Map.Entry<FileType, ArrayList<FileEntity>> entry : hashMap.entrySet()) {
                    final ArrayList<FileEntity> values = entry.getValue();
                    if (values != null) {
                        if (!values.isEmpty()) {
                            list.addAll(values);
                        }
                    }
                }
                list.sort(comparatorFor(SortOrder.FILE_DATE));
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * BigDecimal(double) takes the exact binary value, and the rounded result is narrowed back to
     * float, so it is the nearest float to the two-decimal number.
     */
    public static float roundToFloat(final double n) {
        // Rounds HALF_UP at two decimals, so 1.005 becomes about 1.0 or 1.01
        // depending on its exact binary value.
        return new BigDecimal(n).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * getMimeType
     */
    public static String getMimeType(final String extension) {
        // Never returns null: an empty extension, or one MimeTypeMap doesn't know, gives the empty
        // string.
        if (!TextUtils.isEmpty(extension)) {
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(mimeType)) {
                return mimeType;
            }
        }
        return "";
    }

    /**
     * Copies file into Downloads/kassistant under shareInfo.fileName, or under a numbered variant
     * when that name is taken, and returns the MediaStore URI of the copy; each failure ends in
     * IOException.
     */
    public static Uri saveToDownloads(final File file, final FileShareInfo shareInfo) throws IOException {
        final File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File destDir = new File(externalStoragePublicDirectory, "kassistant");
        // mkdir, unlike mkdirs, needs the Downloads folder itself to exist already.
        if ((!destDir.exists() || !destDir.isDirectory()) && !destDir.mkdir()) {
            throw new IOException("create download/kassistant file directory failed");
        }
        // Comparing canonical paths rejects a kassistant entry that resolves somewhere else, for
        // example through a link.
        if (!(externalStoragePublicDirectory.getCanonicalPath() + File.separator + "kassistant").equals(destDir.getCanonicalPath())) {
            throw new IOException("create download/kassistant file directory isn't correct");
        }
        final String shareFileName = shareInfo.fileName;
        final int lastPointPosition = shareFileName.lastIndexOf('.');
        String baseName;
        String extension;
        String nameWithoutExtension;
        if (lastPointPosition == -1) {
            AppLog.info(FileUtils.TAG, "file share, file name doesn't have suffix name");
            nameWithoutExtension = shareInfo.fileName;
            extension = "";
            baseName = nameWithoutExtension;
        } else {
            nameWithoutExtension = shareInfo.fileName.substring(0, lastPointPosition);
            extension = shareInfo.fileName.substring(lastPointPosition + 1);
            baseName = nameWithoutExtension;
        }
        int num = 0;
        String candidateName = baseName;
        String destFileName = shareFileName;
        // Append "(n)" before the extension until the name is free
        while (new File(destDir, destFileName).exists()) {
            // Resetting to baseName keeps suffixes from stacking: with report.pdf and
            // report(1).pdf both taken, the loop tries report(1).pdf and then report(2).pdf, not
            // report(1)(2).pdf.
            if (num > 0) {
                candidateName = baseName;
            }
            ++num;
            candidateName = candidateName + "(" + num + ")";
            if (!TextUtils.isEmpty(extension)) {
                destFileName = LogUtil.concatThree(candidateName, ".", extension);
            } else {
                destFileName = candidateName;
            }
        }
        final File destFile = new File(destDir, destFileName);
        // A name with path segments such as '../x' resolves outside destDir and is refused.
        if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
            throw new IOException("file share, destination file isn't inside download/kassistant");
        }
        // createNewFile returns false when the name was taken after the loop checked it, and that
        // case throws instead of overwriting.
        if (!destFile.createNewFile()) {
            throw new IOException("create file failed");
        }
        Uri uri = insertMediaRecord(destFile, shareInfo.mimeType, shareInfo.fileSize);
        // A null insert is retried once, after deleting any existing row with the same _data path,
        // because that row may block the new one.
        if (uri == null) {
            final Uri filesUri = MediaStore.Files.getContentUri("external");
            KpApplication.instance.getContentResolver().delete(filesUri, "_data=?", new String[]{destFile.getCanonicalPath()});
            uri = insertMediaRecord(destFile, shareInfo.mimeType, shareInfo.fileSize);
        }
        if (uri == null) {
            throw new IOException("copy file to MediaStore failed");
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileOutputStream fileOutputStream;
        ParcelFileDescriptor pfd = null;
        try {
            inChannel = new FileInputStream(file).getChannel();
            pfd = KpApplication.instance.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd != null) {
                final FileDescriptor fd = pfd.getFileDescriptor();
                fileOutputStream = new FileOutputStream(fd);
                outChannel = fileOutputStream.getChannel();
                // One transferTo call may copy less than asked, so it goes on from where it stopped.
                for (long copied = 0L; copied < inChannel.size(); ) {
                    copied += inChannel.transferTo(copied, inChannel.size() - copied, outChannel);
                }
            } else {
                throw new FileNotFoundException("open file descriptor failed");
            }
        } finally {
            // Runs on success and on failure; closeQuietly skips nulls, so channels that never
            // opened are fine.
            IoUtils.closeQuietly(inChannel);
            IoUtils.closeQuietly(outChannel);
            IoUtils.closeQuietly(pfd);
        }
        return uri;
    }

    /**
     * toHex
     */
    public static String toHex(final byte[] array) {
        // Null and empty input both give the empty string; otherwise each byte becomes two
        // uppercase digits, so 0x3C gives '3C'.
        if (array == null) {
            return "";
        }
        if (array.length == 0) {
            return "";
        }
        final int length = array.length;
        final char[] array2 = new char[length * 2];
        for (int i = 0; i < length; ++i) {
            // Without the mask a negative byte would index out of range; with it, byte -1 becomes
            // 255, which splits into nibbles 15 and 15 and gives 'FF'.
            final int n = array[i] & 0xFF;
            final int n2 = i * 2;
            array2[n2] = FileUtils.HEX_DIGITS[n >>> 4];
            array2[n2 + 1] = FileUtils.HEX_DIGITS[n & 0xF];
        }
        return new String(array2);
    }

    static {
        TAG = "e";
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        BY_MODIFIED_TIME = Comparator.comparingLong(ModifiedTimeKeyFunction.instance);
        BY_SIZE = Comparator.comparingLong(SizeKeyFunction.instance);
        BY_NAME = Comparator.comparing(NameKeyFunction.instance);
    }
}
