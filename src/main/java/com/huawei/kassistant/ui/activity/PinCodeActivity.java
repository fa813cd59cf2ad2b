/*
 * Shows the PIN entry screen with screenshots blocked, counts failed attempts and raises a timeout
 * alert once a minute. initView schedules the first timeout message and registers a USB state
 * receiver. onDestroy drops pending messages and unregisters that receiver, so the timeout stops
 * once the screen closes.
 */
package com.huawei.kassistant.ui.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.base.BaseActivity;
import b.d.b.ui.listener.PinCodeCancelListener;
import b.d.b.ui.listener.PinCodeErrorRunnable;
import b.d.b.ui.listener.UsbDisconnectReceiver;

import app.log.LogUtil;
import app.log.AppLog;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.PinCodeView;
import com.huawei.kassistant.security.HiChainAuthControl;

public class PinCodeActivity extends BaseActivity implements HiChainAuthControl.AuthUiCallback, PinCodeView.PinInputListener {
    /**
     * log的TAG
     */
    public static final String TAG = PinCodeActivity.class.getSimpleName();

    /**
     * PINcode的界面控件
     */
    public PinCodeView pinCodeView;

    /**
     * PINcode的提醒
     */
    public TextView alertText;

    /**
     * PINcode的重试的次数
     */
    public int failedTimes;

    /**
     * UsbDisconnectReceiver
     */
    public BroadcastReceiver usbReceiver;

    /**
     * Runs on the main looper. Each message clears the entry, shows the alert, resets failedTimes
     * to 0 and queues the next message 60000 ms later. It therefore fires 60 s after initView,
     * then at 120 s, 180 s and so on until onDestroy.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            pinCodeView.clear();
            alertText.setVisibility(View.VISIBLE);
            failedTimes = 0;
            timeoutHandler.sendEmptyMessageDelayed(0, 60000L);
        }
    };

    /**
     * 初始化PIN码界面
     * @param savedInstanceState savedInstanceState
     */
   @Override
    public void initView(Bundle savedInstanceState) {
        // FLAG_SECURE blocks screenshots and screen recording of the PIN.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        alertText = findViewById(R.id.pin_code_alert);
        pinCodeView = findViewById(R.id.pin_code);
        pinCodeView.setOnInputChangedListener(this);
        // The counter starts at 0 here and is reset again by every timeout.
        failedTimes = 0;
        findViewById(R.id.pin_code_title).setOnClickListener(new PinCodeCancelListener(this));
        timeoutHandler.sendMessageDelayed(Message.obtain(), 1000 * 60);
        usbReceiver = new UsbDisconnectReceiver(this);
        IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbReceiver, usbFilter);
    }

    /**
     * 获取PINcode的界面的布局
     * @return 布局
     */
    @Override
    public int getLayoutResId() {
        return R.layout.activity_pin_code;
    }

    /**
     * 错误记录
     */
    public void recordFailedAttempt() {
        // The new count is logged. runOnUiThread runs PinCodeErrorRunnable on the main thread,
        // whichever thread calls this.
        failedTimes++;
        AppLog.info(TAG, LogUtil.newBuilder("mFailedTimes").append(failedTimes).toString());
        runOnUiThread(new PinCodeErrorRunnable(this));
    }

    /**
     * 销毁PinCodeActivity
     */
    @Override
    public void onDestroy() {
        // A null token removes every pending message and callback, which ends the repeating
        // timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

}
