package app.net.socket;

import app.log.AppLog;
import app.usb.aoa.UsbConnectManager;

import java.io.IOException;

/**
 * Forwards each chunk read from the local socket to the accessory behind an 8-byte header of type
 * 4 and chunk length.
 */
public class RemoteControlSocket extends SocketBase {
    public static final String TAG = "b";

    public byte[] readBuffer = new byte[4096];

    public byte[] header = new byte[8];

    public RemoteControlSocket(final int port) {
        super("ControlSocket", port);
    }

    @Override
    public void readData() throws IOException {
        int numBytes = input.read(readBuffer);
        // End of stream is turned into an IOException so the read loop stops the connection.
        if (numBytes == -1) {
            throw new IOException(TAG + " read data failed");
        }
        // header is reused for every chunk, so readData must not run on two threads at once.
        AppLog.writeInt(4, header, 0);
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
