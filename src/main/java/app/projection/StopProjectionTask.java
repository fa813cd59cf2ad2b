/*
 * Shared stateless task that asks the USB connection manager to send a shutdown when run.
 */
package app.projection;

import app.usb.aoa.UsbConnectManager;

public final class StopProjectionTask implements Runnable {
    public static final StopProjectionTask INSTANCE = new StopProjectionTask();

    @Override
    public final void run() {
        UsbConnectManager.getInstance().sendShutdown();
    }
}
