/*
 * Runnable that asks the USB connection manager singleton to send its shutdown message.
 */
package b.d.b.exit;

import app.usb.aoa.UsbConnectManager;

public final class ExitRunnable implements Runnable {
    public static final ExitRunnable INSTANCE = new ExitRunnable();

    @Override
    public final void run() {
        UsbConnectManager.getInstance().sendShutdown();
    }
}
