package app.projection;

import android.view.View;

import app.base.BaseFragment;
import app.usb.aoa.UsbConnectManager;
import app.util.DeviceInfo;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.TabView;

/**
 * Hosts the Wi-Fi and USB projection tabs; only devices with dual cast get both, others show USB
 * alone.
 */
public class ProjectionTabFragment extends BaseFragment implements TabView.TabSelectListener {

    public boolean usbSupported;

    public a.j.a.j fragmentManager;

    public WifiProjectionFragment wifiFragment;

    public UsbProjectionFragment usbFragment;

    public TabView tabView;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_projection;
    }

    @Override
    public void initView(View v) {
        this.tabView = (TabView) v.findViewById(R.id.tabLayout);
        this.fragmentManager = v();
        this.usbSupported = DeviceInfo.isDualCastSupported();
        if (this.usbSupported) {
            this.tabView.setupTab(new int[]{R.string.wifi_cast, R.string.usb_cast});
            this.tabView.setOnTabClickListener(this);
            // With USB already connected the USB tab opens first; selectTab is assumed to switch
            // the fragment through the listener.
            if (UsbConnectManager.getInstance().usbConnected) {
                this.tabView.selectTab(1);
            } else {
                showWifiFragment();
            }
        } else {
            this.tabView.setupTab(new int[]{R.string.usb_cast});
            showUsbFragment();
        }
    }

    /**
     * Reuses one USB fragment instance so repeated tab switches do not rebuild it.
     */
    public final void showUsbFragment() {
        a.j.a.s transaction = this.fragmentManager.a();
        if (this.usbFragment == null) {
            this.usbFragment = new UsbProjectionFragment();
        }
        // Same container for both tabs, so only one projection fragment is visible at a time.
        transaction.d(R.id.fragment_container, this.usbFragment, null, 2);
        transaction.c();
    }

    /**
     * Reuses one Wi-Fi fragment instance across tab switches.
     */
    public final void showWifiFragment() {
        a.j.a.s transaction = this.fragmentManager.a();
        if (this.wifiFragment == null) {
            this.wifiFragment = new WifiProjectionFragment();
        }
        transaction.d(R.id.fragment_container, this.wifiFragment, null, 2);
        transaction.c();
    }
}
