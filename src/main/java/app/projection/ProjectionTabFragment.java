/*
 * Hosts the cast tabs and swaps one projection fragment at a time into a shared container through
 * the child fragment manager. With dual-cast support it shows Wi-Fi and USB tabs and listens for
 * tab selections; otherwise it shows a single USB tab with the USB fragment. Each fragment is
 * created on first use and reused on later swaps.
 */
package app.projection;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.usb.aoa.UsbConnectManager;
import app.util.DeviceUtils;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.TabView;

public class ProjectionTabFragment extends BaseFragment implements TabView.TabSelectListener {

    public boolean usbSupported;

    public FragmentManager fragmentManager;

    public WifiProjectionFragment wifiFragment;

    public UsbProjectionFragment usbFragment;

    public TabView tabView;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_projection;
    }

    @Override
    public void initView(View v) {
        this.tabView = v.findViewById(R.id.tabLayout);
        this.fragmentManager = getChildFragmentManager();
        this.usbSupported = DeviceUtils.isDualCastSupported();
        if (this.usbSupported) {
            this.tabView.setupTab(new int[]{R.string.wifi_cast, R.string.usb_cast});
            this.tabView.setOnTabClickListener(this);
            // Index 1 is the USB tab in the array set up above; a connected accessory picks it,
            // otherwise the Wi-Fi fragment is shown directly.
            if (UsbConnectManager.getInstance().accessoryConnected) {
                this.tabView.selectTab(1);
            } else {
                showWifiFragment();
            }
        } else {
            // Without dual-cast support no tab listener is set, so the USB fragment stays the only
            // one shown.
            this.tabView.setupTab(new int[]{R.string.usb_cast});
            showUsbFragment();
        }
    }

    public final void showUsbFragment() {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        if (this.usbFragment == null) {
            this.usbFragment = new UsbProjectionFragment();
        }
        // Same container for both tabs, so only one projection fragment is visible at a time. Committed at once: the
        // USB link's handshake, which may follow straight away, reports to the fragment.
        transaction.replace(R.id.fragment_container, this.usbFragment);
        transaction.commitNow();
    }

    public final void showWifiFragment() {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        if (this.wifiFragment == null) {
            this.wifiFragment = new WifiProjectionFragment();
        }
        transaction.replace(R.id.fragment_container, this.wifiFragment);
        // Plain commit runs the replace later on the main thread, unlike the commitNow used for
        // the USB fragment.
        transaction.commit();
    }
}
