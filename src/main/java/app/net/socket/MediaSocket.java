/*
 * Bridges a local loopback TCP stream to the USB accessory link. Each read is framed with an
 * 8-byte header holding type value 5 and the byte count, and data coming back is written to the
 * socket unchanged.
 */
package app.net.socket;

import app.log.AppLog;
import app.usb.aoa.UsbConnectManager;

import java.io.IOException;

public class MediaSocket extends SocketBase {
    public static final String TAG = "c";

    /**
     * One read takes at most 160 KiB, so larger bursts reach the accessory as several frames.
     */
    public byte[] readBuffer = new byte[160 * 1024];

    public final byte[] header = new byte[8];

    public MediaSocket(final int port) {
        super("MediaSocket", port);
    }

    @Override
    public void readData() throws IOException {
        int numBytes = input.read(readBuffer);
        if (numBytes == -1) {
            throw new IOException(TAG + " read data failed");
        }
        AppLog.writeInt(5, header, 0);
        AppLog.writeInt(numBytes, header, 4);
        UsbConnectManager.getInstance().writeToAccessory(header, 8, readBuffer, numBytes);
    }

    @Override
    public boolean writeData(byte[] data, int numBytes) {
        if (output == null) {
            return false;
        }

        try {
            output.write(data, 0, numBytes);
            return true;
        } catch (IOException e) {
            AppLog.error(TAG, "write data IOException");
            return false;
        }
    }
}
