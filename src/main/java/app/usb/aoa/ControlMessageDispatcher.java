/*
 * Routes parsed USB control messages to the file share manager, forwarding only those whose
 * operation type appears in that manager's message type list and dropping all others.
 */
package app.usb.aoa;

import app.filetransfer.FileShareManager;
import app.net.protocol.JsonMessage;

import java.util.Objects;
import java.util.function.Consumer;

public final class ControlMessageDispatcher implements Consumer {
    public static final ControlMessageDispatcher INSTANCE = new ControlMessageDispatcher();

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        JsonMessage controlMessage = (JsonMessage) obj;
        FileShareManager fileShareManager = FileShareManager.getInstance();
        String operType = controlMessage.getOperType();
        Objects.requireNonNull(fileShareManager);
        // Unlisted operation types are dropped without logging.
        if (FileShareManager.MESSAGE_TYPE_LIST.contains(operType)) {
            FileShareManager.getInstance().onControlMessage(controlMessage);
        }
    }
}
