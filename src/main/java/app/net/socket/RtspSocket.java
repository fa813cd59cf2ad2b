/*
 * Relays the local stream on its port to the USB accessory in frames whose 8-byte header holds
 * type value 3 at offset 0 and the payload length at offset 4. Writes meant for the port go
 * straight to the socket output.
 */
package app.net.socket;

import app.log.AppLog;
import app.usb.aoa.UsbConnectManager;

import java.io.IOException;

public class RtspSocket extends SocketBase {

    public static final String TAG = "e";

    public byte[] readBuffer = new byte[4096];

    public byte[] header = new byte[8];

    public RtspSocket(final int port) {
        super("RtspSocket", port);
    }

    @Override
    public void readData() throws IOException {
        int numBytes = input.read(readBuffer);
        if (numBytes == -1) {
            throw new IOException(TAG + " read data failed");
        }
        AppLog.writeInt(3, header, 0);
        AppLog.writeInt(numBytes, header, 4);
        UsbConnectManager.getInstance().writeToAccessory(header, 8, readBuffer, numBytes);
    }

    @Override
    public boolean writeData(byte[] data, int numBytes) {
        // Returns false until start has obtained the stream, because output stays null before that
        // point.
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
