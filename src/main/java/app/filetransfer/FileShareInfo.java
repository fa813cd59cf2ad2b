/*
 * Plain holder for one transfer's port, file name, size, URI, MIME type and check code.
 */
package app.filetransfer;

import android.net.Uri;

public class FileShareInfo {
    public static final String TAG = "e";

    public int port;
    public String fileName;
    public long fileSize;
    public Uri fileUri;
    public String mimeType;
    public String checkCode;

    public FileShareInfo() {
    }
}
