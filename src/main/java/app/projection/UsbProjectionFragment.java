/*
 * Shows the USB projection screen and reacts to state changes from UsbConnectManager. initView
 * wires the stop button to a confirmation dialog and registers the fragment with the manager. When
 * projection is already running, it shows the stop button and hides the notice. The handshake and
 * stream callbacks each post a task to the UI thread and do nothing when the fragment has no
 * activity.
 */
package app.projection;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.base.BaseFragment;
import app.usb.aoa.CastUiCallback;
import app.usb.aoa.UsbConnectManager;
import b.d.b.executor.ThreadPoolManager;

import com.huawei.kassistant.R;

import java.util.concurrent.ThreadPoolExecutor;

public class UsbProjectionFragment extends BaseFragment implements UsbConnectManager.StateListener, CastUiCallback {
    public static final String TAG = UsbProjectionFragment.class.getSimpleName();
    public ThreadPoolExecutor executor;
    public TextView noticeText;
    public View stopButton;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_projection_usb;
    }

    @Override
    public void initView(View view) {
        this.executor = ThreadPoolManager.getInstance().getSingleThreadPool();
        this.noticeText = view.findViewById(R.id.usb_projection_notice);
        this.stopButton = view.findViewById(R.id.usb_projection_stop);
        this.stopButton.setOnClickListener(new FinishDialogClickListener(this));
        // Only covers a projection already in progress when the view is created; later changes
        // come through the stream callbacks.
        if (UsbConnectManager.getInstance().projecting) {
            this.stopButton.setVisibility(View.VISIBLE);
            this.noticeText.setVisibility(View.GONE);
        }
        // Registered as listener and UI callback here; both are removed in onDestroyView.
        UsbConnectManager.getInstance().addListener(this);
        UsbConnectManager.getInstance().uiCallback = this;
    }

    @Override
    public void onAccessoryReady() {
    }

    @Override
    public void onHandshakeDone() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, so late callbacks are dropped instead
        // of touching views.
        if (activity != null) {
            activity.runOnUiThread(new ShowUsbNoticeTask(this));
        }
    }

    @Override
    public void onStreamStart() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ReturnHomeRunnable(this, activity));
        }
    }

    @Override
    public void onStreamStop() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ShowProjectionNoticeRunnable(this));
        }
    }

    @Override
    public void onDestroyView() {
        UsbConnectManager.getInstance().listeners.remove(this);
        // Cleared only while it still points here, so a callback set by a newer fragment instance
        // is kept.
        if (UsbConnectManager.getInstance().uiCallback == this) {
            UsbConnectManager.getInstance().uiCallback = null;
        }
        super.onDestroyView();
    }
}
