/*
 * Turns sender queue load, battery level, thermal reports and foreground app changes into bitrate,
 * frame rate and slice count requests on the supplied BitrateController. Queue listeners and the
 * thermal binder callback run on other threads and only post messages. BitrateHandler handles
 * every message on a dedicated HandlerThread, so the counting queues, thermalLevel and lastAppType
 * are changed from that one thread. Queue full events are counted over a sliding sixty second
 * window of DelayTask entries, and each handled queue full message is followed by a ping through
 * PingTool. stop() should be the last call, since it ends both worker threads.
 */
package media.bitrate.control;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import app.usb.aoa.CastSession;
import torrinia.cast.format.MediaManager;
import app.net.ping.PingTool;
import app.log2.Logger;
import app.log.LogUtil;

/**
 * BitrateFpsManager.
 */
public class BitrateFpsManager {

    public static final Logger sLogger = Logger.getInstance();

    /**
     * Unit used for DelayTask ordering and for the short polls that purge expired window entries.
     */
    public static final TimeUnit S_TIMEUNIT = TimeUnit.MILLISECONDS;

    private static final int MSG_CHECK_SDK_SERVICE = 101;

    private static final int MSG_SEND_THERMAL_EVENT = 102;

    private static final int MSG_SENDQUEUE_FULL = 104;

    private static final int MSG_SRCQUEUE_EMPTY = 105;

    private static final int MSG_CHECK_BATTERY = 106;

    private static final int MSG_CHECK_APP_TYPE = 107;

    private static final int MSG_VTP_SEND_QUEUE_FULL = 108;

    /**
     * Sliding window of sender queue full events: each entry expires 60 s after it was added, so
     * the queue size is the count of the last minute.
     */
    public final BlockingQueue<DelayTask> senderQueue = new DelayQueue<>();

    /**
     * Same kind of window as senderQueue, kept separately for VTP queue full events.
     */
    public final BlockingQueue<DelayTask> vtpSenderQueue = new DelayQueue<>();

    public final HandlerThread handlerThread;

    public final BitrateHandler handler;

    public final SendQueueListener senderListener;

    public final SendQueueListener vtpListener;

    public final PingTool pingTool;

    public final BitrateController controller;

    public final int sessionType;

    public Context context = null;

    public BatteryManager batteryManager;

    public ThermalCallbackBinder thermalCallback = null;

    /**
     * Last thermal level handled; it starts at 0, so a first report of level 0 changes nothing.
     */
    public int thermalLevel = 0;

    /**
     * Last foreground app type; it starts at -1, the value a null package name maps to, so a first
     * null name changes nothing.
     */
    public int lastAppType = -1;

    /**
     * Must be set before sendEventChange runs with sessionType 7, because that call uses it
     * directly.
     */
    public CastSession.SessionEventListener sessionBridge = null;


    /**
     * BitrateFpsManager.
     */
    public BitrateFpsManager(Context context, String address, BitrateController callback,
                             int sessionType) {
        sLogger.debug("TorriNia-M-BitrateFpsManager", "BitrateFpsManager Constructor in");
        // Without a context batteryManager stays null, and checkBatteryInfo then returns at once
        // without scheduling its next run.
        if (context != null) {
            this.context = context;
            batteryManager =
                    (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        } else {
            Log.e("TorriNia-M-BitrateFpsManager",
                    sLogger.format("ERROR : BitrateFpsManager Constructor in, context is null"));
        }
        controller = callback;
        this.sessionType = sessionType;
        handlerThread = new HandlerThread("BitrateFpsManager");
        // The thread must be started before getLooper is called below, which waits until the
        // looper exists.
        handlerThread.start();

        sLogger.debug("TorriNia-M-BitrateFpsManager", "registerHwActivityNotifier called");
        // The listeners read the handler field only when they are called, so they can be created
        // before the handler is assigned.
        senderListener = new SenderQueueListener();
        vtpListener = new VtpQueueListener();
        handler = new BitrateHandler(handlerThread.getLooper());

        pingTool = new PingTool(address);

        sLogger.debug("TorriNia-M-BitrateFpsManager", "registerThermalCallback in");
        // thermalCallback starts null, so a new binder is created here.
        if (null == thermalCallback) {
            thermalCallback = new ThermalCallbackBinder();
        }
        sLogger.debug("TorriNia-M-BitrateFpsManager", "linkToSdkService in");
        sLogger.debug("TorriNia-M-BitrateFpsManager", "BitrateFpsManager Constructor out");
    }

    /**
     * Sends an app event to the peer over RTSP.
     *
     * @param action event action
     * @param param event parameter
     */
    public final void sendEventChange(int action, String param) {
        // Only session type 7 forwards events; every other type returns without sending anything.
        if (sessionType != 7) {
            return;
        }
        Log.i("TorriNia-M-BitrateFpsManager", sLogger.format("sendActionByRtsp, action is " + action
                + " param " + param));
        ((CastSession.SessionEventListener) sessionBridge).sendEventChange(1001, action, param);
    }

    /**
     * Drops pending events and pings and ends the handler and ping threads.
     */
    public void stop() {
        Log.i("TorriNia-M-BitrateFpsManager", sLogger.format("stop in"));
        // Pending messages are removed before quitting, so no queued battery check, retry or
        // thermal event runs; messages sent to the handler afterwards are not delivered.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        pingTool.handler.removeCallbacksAndMessages(null);
        pingTool.handlerThread.quitSafely();
        // Clearing drops the queue full counts, so any later counting starts from zero.
        senderQueue.clear();
        vtpSenderQueue.clear();
    }

    /**
     * DelayedTask Class.
     */
    public static class DelayTask implements Delayed {
        /**
         * Absolute due time on the uptimeMillis clock, which does not advance in deep sleep, so a
         * window entry lasts 60 s of uptime rather than wall time.
         */
        public final long deadline;

        /**
         * DelayedTask constructor.
         * @param delay delay in milliseconds
         */
        public DelayTask(long delay) {
            deadline = SystemClock.uptimeMillis() + delay;
        }

        /**
         * Identity equality is kept, so two tasks with the same deadline stay distinct queue
         * entries.
         */
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        /**
         * Reaches zero or below once the deadline passes; DelayQueue only hands out entries in
         * that state.
         */
        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(deadline - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Comparing remaining delays orders tasks by deadline, so the queue head is always the
         * oldest entry.
         */
        @Override
        public int compareTo(Delayed delayed) {
            return Long.compare(getDelay(S_TIMEUNIT), delayed.getDelay(S_TIMEUNIT));
        }

        @Override
        public String toString() {
            return "DelayTask : " + deadline;
        }
    }

    /**
     * Forwards main sender queue callbacks to the handler thread; queueSize travels in arg1 and
     * maxQueueSize in arg2, which the handler does not read.
     */
    public class SenderQueueListener implements SendQueueListener {

        @Override
        public void onQueueEmpty() {
            Message message = handler.obtainMessage(MSG_SRCQUEUE_EMPTY, 0, 0);
            handler.sendMessage(message);
        }

        @Override
        public void onQueueLoad(int queueSize, int maxQueueSize) {
            Message message = handler.obtainMessage(MSG_SENDQUEUE_FULL, queueSize, maxQueueSize);
            handler.sendMessage(message);
        }
    }

    /**
     * For the VTP queue only load reports are forwarded; empty reports are dropped here.
     */
    public class VtpQueueListener implements SendQueueListener {

        @Override
        public void onQueueEmpty() {
        }

        @Override
        public void onQueueLoad(int queueSize, int maxQueueSize) {
            Message message =
                    handler.obtainMessage(MSG_VTP_SEND_QUEUE_FULL, queueSize, maxQueueSize);
            handler.sendMessage(message);
        }
    }

    /**
     * ThermalCallbackBinder Class. It represents a local binder interface which can be used to
     * receive binder calls from other processes via proxy object.
     *
     * <p>ThermalCallbackBinder is interface which only implements core part of single thermal
     * callback interface.
     *
     * <p>DeathRecipient - Provides a callback that can be used to be informed of
     * the death of an object.
     */
    public class ThermalCallbackBinder extends Binder implements IBinder.DeathRecipient {
        /**
         * Descriptor an incoming transaction must carry; enforceInterface throws SecurityException
         * when the token differs.
         */
        private static final String DESCRIPTOR = "com.huawei.iaware.sdk.ThermalCallback";

        private static final int TRANSACTION_CALLBACK = ThermalCallbackBinder.FIRST_CALL_TRANSACTION;

        /**
         * BinderDied.
         */
        @Override
        public void binderDied() {
            // Starts a retry chain with count 1 five seconds later; checkSdkService decides when
            // it ends.
            Log.e("TorriNia-M-BitrateFpsManager", sLogger.format("ERROR : IAwareSdkService died."));
            Message message = handler.obtainMessage(MSG_CHECK_SDK_SERVICE, 1, 0);
            handler.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(5));
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // onTransact runs on a binder thread, so the level is handed to the handler in
                // arg1 and put at the front of its queue, ahead of queued battery or queue
                // messages.
                case TRANSACTION_CALLBACK:
                    data.enforceInterface(DESCRIPTOR);

                    int level = data.readInt();
                    Message msg = handler.obtainMessage(MSG_SEND_THERMAL_EVENT, level, 0);
                    handler.sendMessageAtFrontOfQueue(msg);

                    // Writing no exception lets a synchronous caller read a normal reply.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * BitrateHandler Class.
     * Handles sender queue, battery, thermal and app type messages.
     */
    public class BitrateHandler extends Handler {
        public BitrateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // For the two queue full cases the switch breaks and reaches the ping below; every
            // other case returns and sends no ping.
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SENDQUEUE_FULL:
                    solveSenderQueueFullEvent(msg.arg1);
                    break;
                case MSG_VTP_SEND_QUEUE_FULL:
                    solveVtpSenderQueueFullEvent(msg.arg1);
                    break;
                case MSG_SRCQUEUE_EMPTY:
                    solveSenderQueueEmptyEvent();
                    return;
                case MSG_CHECK_BATTERY:
                    checkBatteryInfo(msg.arg1);
                    return;
                case MSG_CHECK_SDK_SERVICE:
                    checkSdkService(msg.arg1);
                    return;
                case MSG_SEND_THERMAL_EVENT:
                    notifyThermal(msg.arg1);
                    return;
                case MSG_CHECK_APP_TYPE:
                    checkAppType(msg.obj);
                    return;
                default:
                    Log.e("TorriNia-M-BitrateFpsManager",
                            sLogger.format("ERROR : unknown msg : " + msg.what));
                    return;
            }
            // Runs only after a queue full message, so each handled overload report triggers one
            // ping request.
            pingTool.sendPingMessage(10, 1000);
        }

        /**
         * Each call with count up to 3 schedules another check five seconds later with count plus
         * one; started at 1, this gives checks with counts 1, 2, 3 and 4, and the chain stops at 4
         * with an error log.
         */
        private void checkSdkService(int count) {
            LogUtil.logInfoValue("checkSdkService in, retry time : ", count, sLogger,
                    "TorriNia-M-BitrateFpsManager");
            if (count > 3) {
                Log.e("TorriNia-M-BitrateFpsManager", sLogger.format("ERROR : failed to get " +
                        "IAwareSdkService, count " + 3));
                return;
            }
            Message message = handler.obtainMessage(MSG_CHECK_SDK_SERVICE, count + 1, 0);
            handler.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(5));
        }

        private void notifyThermal(int thermalEvent) {
            LogUtil.logInfoValue("Thermal notify level : ", thermalEvent, sLogger,
                    "TorriNia-M-BitrateFpsManager");
            // Repeats of the same level are ignored, so the controller hears only changes; for
            // example reports 2, 3, 3 make one call, with isHighTemperature true.
            if (thermalLevel == thermalEvent) {
                return;
            }
            thermalLevel = thermalEvent;
            String event = "we have got TRANSACTION_ASYNC_THERMAL_REPORT_CALLBACK" +
                    " from iAware, event is" + thermalEvent;
            // Only level 3 counts as high; a later move from 3 to 2 reports false.
            boolean isHighTemperature = (thermalLevel == 3);
            controller
                    .setBitrateByTemperature(event, isHighTemperature);
        }

        /*
         * Counts the sender queue full events of the last minute; at 10 or more
         * the bitrate is halved and the count starts again.
         *
         * @param evtnum number of new queue full events
         */
        private void solveSenderQueueFullEvent(int evtnum) {
            // Out of range counts are only logged and processing goes on; a count of zero or less
            // adds nothing but still purges and checks the window.
            if (evtnum < 1 || evtnum > 5) {
                LogUtil.logInfoValue("ERROR : solveSenderQueueFullEvent, get illegal num : ",
                        evtnum, sLogger, "TorriNia-M-BitrateFpsManager");
            }
            try {
                for (int i = 0; i < evtnum; i++) {
                    senderQueue.put(new DelayTask(60000L));
                }
                // A timed poll returns only entries whose deadline has passed, so this loop
                // removes expired events and stops at the first null, leaving only those from the
                // last 60 s.
                while (senderQueue.size() > 0) {
                    if (senderQueue.poll(1, S_TIMEUNIT) == null) {
                        break;
                    }
                }
                // Example: reports of 5 and then 5 within a minute leave 10 entries, so the
                // controller is asked to scale the bitrate by 0.5 with event type 3 and the window
                // restarts empty; 5 then 4 leaves 9 and nothing happens.
                if (senderQueue.size() >= 10) {
                    String event = "we have got SenderQueueFullEvent " + senderQueue.size()
                            + " times";
                    controller.changeBitrateByRate(event, 3, 0.5);
                    senderQueue.clear();
                }
            } catch (InterruptedException | ClassCastException | IllegalArgumentException ex) {
                LogUtil.logError(ex,
                        LogUtil.newBuilder("ERROR : solveSenderQueueFullEvent Exception : "),
                        sLogger, "TorriNia-M-BitrateFpsManager");
            }
        }

        /*
         * Raises the video bitrate by 500000 when the sender queue has run empty.
         */
        private void solveSenderQueueEmptyEvent() {
            // Each empty notification causes one increase of 500000 with event type 3; this method
            // keeps no count of notifications.
            LogUtil.logBitrate(500000,
                    LogUtil.newBuilder("Notice : SenderQueueEmptyEvent trigger, "
                            + "Bitrate increase "), sLogger, "TorriNia-M-BitrateFpsManager");
            String event = "we have got SenderQueueEmptyEvent 10 times";
            controller.changeBitrateByDelta(event, 3,
                    500000);
        }

        /*
         * Counts the VTP sender queue full events of the last minute; at 10 or more
         * the bitrate is halved and the count starts again.
         */
        private void solveVtpSenderQueueFullEvent(int evtnum) {
            // Works like solveSenderQueueFullEvent but on vtpSenderQueue, so the two windows fill
            // and reset independently and both halve the same controller bitrate.
            if (evtnum < 1 || evtnum > 5) {
                LogUtil.logInfoValue("ERROR : solveVtpSenderQueueFullEvent, get illegal num : ",
                        evtnum, sLogger, "TorriNia-M-BitrateFpsManager");
            }
            try {
                for (int i = 0; i < evtnum; i++) {
                    vtpSenderQueue.put(new DelayTask(60000L));
                }
                while (vtpSenderQueue.size() > 0) {
                    if (vtpSenderQueue.poll(1, S_TIMEUNIT) == null) {
                        break;
                    }
                }
                if (vtpSenderQueue.size() >= 10) {
                    String event =
                            "we have got VtpSenderQueueFullEvent " + vtpSenderQueue.size() + " times";
                    controller.changeBitrateByRate(event, 3, 0.5);
                    vtpSenderQueue.clear();
                }
            } catch (InterruptedException | ClassCastException | IllegalArgumentException ex) {
                LogUtil.logError(ex,
                        LogUtil.newBuilder("ERROR : solveVtpSenderQueueFullEvent Exception : "),
                        sLogger, "TorriNia-M-BitrateFpsManager");
            }
        }

        /*
         * The detection determines the power of the device and periodically
         * detects and changes the frame rate every five minutes.
         */
        private void checkBatteryInfo(int preBattery) {
            // Without a battery manager the check returns without rescheduling, which ends the
            // periodic cycle.
            if (batteryManager == null) {
                return;
            }
            int currBattery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Log.i("TorriNia-M-BitrateFpsManager",
                    sLogger.format("checkBatteryInfo, currBattery is " + currBattery
                            + ", lastBattery is " + preBattery));
            // Example of the rules below: 85% asks for 60 fps; 50% while charging asks for 60; 50%
            // on battery changes nothing; 35% changes nothing even when charging, because below 40
            // the charging branch is skipped; 25% asks for 30 fps. Every request uses event type
            // 4.
            if (currBattery < 80) {
                if (!batteryManager.isCharging() || currBattery < 40) {
                    if (currBattery <= 30) {
                        String info = "we have got BadBattery Event, currBattery is " + currBattery;
                        controller.setFps(info, 4, 30);
                    } else {
                        sLogger.debug("TorriNia-M-BitrateFpsManager",
                                "checkBatteryInfo Battery ignored");
                    }
                } else {
                    Log.e("TorriNia-M-BitrateFpsManager",
                            sLogger.format("checkBatteryInfo Battery isCharging"));
                    String info = "we have got GoodBattery Event, Battery isCharging";
                    controller.setFps(info, 4, 60);
                }
            } else {
                String info = "we have got GoodBattery Event, currBattery is " + currBattery;
                controller.setFps(info, 4, 60);
            }
            // The current level goes in arg1, so the next run five minutes later logs it as the
            // previous level; it is only logged, never compared.
            Message msg = handler.obtainMessage(MSG_CHECK_BATTERY, currBattery, 0);
            handler.sendMessageDelayed(msg, 300000L);
        }

        /**
         * checkAppType.
         * @param packageName package name of the foreground app
         */
        private void checkAppType(Object packageName) {
            // Acts only when the type changes: it first reacts to entering the new type, then to
            // leaving the old one, and stores the new type last so the leaving step still sees the
            // old value.
            int appType;
            // Every non-null package name gives type 0; a null packageName gives -1.
            if (packageName == null) {
                Log.e("TorriNia-M-BitrateFpsManager",
                        sLogger.format("getAppType fail, packageName is null"));
                appType = -1;
            } else {
                appType = 0;
            }
            if (lastAppType == appType) {
                return;
            }

            // Entering type 8 sends event 10001 to the peer; entering type 9 asks for 2 slices
            // with event type 4.
            switch (appType) {
                case 8:
                    sendEventChange(10001, "");
                    break;
                case 9:
                    controller.setSliceNum("Game Scene in", 4, 2);
                    break;
                default:
                    LogUtil.logInfoValue("ignored else, newAppType = ", appType, sLogger,
                            "TorriNia-M-BitrateFpsManager");
                    break;
            }

            // Leaving type 8 sends event 10002; leaving type 9 restores 1 slice with event type 5.
            switch (lastAppType) {
                case 8:
                    sendEventChange(10002, "");
                    break;
                case 9:
                    controller.setSliceNum("Game Scene out", 5, 1);
                    break;
                default:
                    sLogger.debug("TorriNia-M-BitrateFpsManager",
                            "ignored else, mLastAppType = " + lastAppType);
                    break;
            }

            lastAppType = appType;
        }
    }
}
