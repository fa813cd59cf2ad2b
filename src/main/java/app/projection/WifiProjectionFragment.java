/*
 * Runs the wireless projection screen. A tap on the start control passes through a chain of
 * checks: cast state, phone model, accessibility service, a first-run dialog, camera and location
 * permissions, WLAN, location service and Bluetooth. When all pass, it launches a QR scan, and the
 * scanned text becomes a DeviceInfo that WifiCastManager uses to connect. onActivityResult and
 * onRequestPermissionsResult bring control back into that chain after system screens. Connection
 * and Bluetooth callbacks are mostly forwarded through runOnUiThread to runnables that update the
 * views bound in initView. The flags bluetoothRejected and connecting are shared between the scan
 * path and those callbacks.
 */
package app.projection;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.dialog.ActivityDialog;
import com.huawei.kassistant.service.TouchService;
import com.huawei.kassistant.ui.activity.QrCodeScanActivity;

import app.log.AppLog;
import b.d.b.accessibility.PhoneModel;
import app.base.BaseFragment;
import app.cast.CastCallback;
import app.cast.WifiCastManager;
import app.cast.bluetooth.BluetoothCallback;
import app.cast.bluetooth.BluetoothProfileManager;
import app.net.connection.HeartbeatSocket;
import app.usb.aoa.UsbConnectManager;
import app.net.wifi.DeviceInfo;
import app.net.wifi.WifiConnector;
import ui.dialog.CustomAlertDialog;
import ui.dialog.LoadingDialog;
import ui.notification.NotificationHelper;
import ui.widget.CenteredImageSpan;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * wifi镜像模块
 */
public class WifiProjectionFragment extends BaseFragment implements View.OnClickListener, CastCallback,
        CompoundButton.OnCheckedChangeListener, BluetoothCallback {
    public static final String TAG = WifiProjectionFragment.class.getSimpleName();
    public TextView projectionText;
    public ImageView projectionImage;
    public TextView scanCodeText;
    public TextView introText;
    public TextView deviceText;
    public RelativeLayout audioLayout;
    public Switch audioSwitch;
    /**
     * Bounds are set once in initView because setCompoundDrawables, used by updateUi, draws a
     * drawable at its existing bounds rather than its intrinsic size.
     */
    public Drawable scanIcon;
    /**
     * 标志用户拒绝打开蓝牙，避免重复弹窗
     */
    public boolean bluetoothRejected;
    /**
     * Created lazily by handleIntent for a Bluetooth reconnect and reused afterwards;
     * dismissDialog closes it when onConnectionChanged reports either outcome.
     */
    public LoadingDialog connectingDialog;
    public NotificationHelper notificationHelper;
    /**
     * Keeps onHeartbeatConnected from posting the settings runnable more than once per scanned
     * device; set there and cleared when a new QR result parses.
     */
    public boolean connecting;
    /**
     * Built once, not cancelable, and reused for both the WLAN and the Bluetooth "turning on"
     * message.
     */
    public CustomAlertDialog wlanDialog;
    /**
     * Built on first need and then cached, so the message chosen at creation time stays for every
     * later show.
     */
    public CustomAlertDialog serviceDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3：请求打开蓝牙
        if (requestCode == 3 && resultCode != Activity.RESULT_OK) {
            AppLog.showToast(R.string.bt_not_open);
            // With this flag set, the openScanner call below skips the enable request and goes
            // straight to scanning, and openScanner clears the flag again at that point.
            bluetoothRejected = true;
        }

        // These codes resume the check chain. If a radio is still switching on, a blocking dialog
        // is shown and a WaitForRadiosRunnable holding this fragment is posted 50 ms later instead
        // of calling openScanner at once, because openScanner checks the WLAN and Bluetooth state.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            boolean wlanTurningOn = WifiConnector.getInstance().wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
            boolean bluetoothTurningOn = BluetoothProfileManager.getInstance().getBluetoothState()
                    == BluetoothAdapter.STATE_TURNING_ON;
            if (wlanTurningOn || bluetoothTurningOn) {
                if (wlanDialog == null) {
                    wlanDialog = new CustomAlertDialog(requireActivity());
                    wlanDialog.setCancelable(false);
                }
                // When both radios are turning on, the WLAN message wins.
                wlanDialog.setMessage(wlanTurningOn ? R.string.wlan_turning_on : R.string.bluetooth_turning_on);
                wlanDialog.show();
                // Posting through a view queues the runnable on the main thread.
                projectionText.postDelayed(new WaitForRadiosRunnable(this), 50L);
            } else {
                openScanner();
            }
        }

        // This runs for every request code; the zxing integration helper returns null unless the
        // code is its own scan request code, so results for codes 1 to 3 fall through here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && !TextUtils.isEmpty(result.getContents())) {
            // An empty Optional means the scanned text is not a device descriptor, which leads to
            // the error toast below.
            Optional<DeviceInfo> optional = DeviceInfo.parse(result.getContents());
            if (optional.isPresent()) {
                DeviceInfo info = optional.get();
                // connecting is reset so that the next onHeartbeatConnected callback can start
                // the location step again for this device.
                connecting = false;
                // The Bluetooth address is stored only when the QR code carried one.
                if (!TextUtils.isEmpty(info.btMac)) {
                    BluetoothProfileManager.getInstance().setBluetoothAddress(info.btMac);
                }
                // Any existing bond with the scanned address is removed before the cast connection
                // starts.
                if (BluetoothProfileManager.getInstance().isDeviceBonded(info.btMac)) {
                    BluetoothProfileManager.getInstance().removeBond(info.btMac);
                }
                // This fragment is passed as the callback, so the connection results come back to
                // onConnected, onHeartbeatConnected, onConnectFailed and onDisconnected.
                WifiCastManager.getInstance().connectWifi(requireActivity(), info, this);
            } else {
                AppLog.logError(TAG, "parse device info failed !");
                AppLog.showToast(R.string.parse_qrcode_failed);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver at the end of initView.
        BluetoothProfileManager.getInstance().unregisterReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Each flag becomes true only for a denied permission for which the system will no longer
        // show a rationale, meaning the user chose not to be asked again. For example, if the
        // camera is denied but a rationale is still allowed, no dialog appears and the user can
        // simply tap start again.
        boolean cameraBlocked = false, locationBlocked = false;
        switch (requestCode) {
            case 1:
                List<String> perms = new ArrayList<>();
                // grantResults runs parallel to permissions. If both arrays are empty, perms stays
                // empty and the scanner opens.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        perms.add(permissions[i]);
                    }
                }

                if (perms.size() == 0) {
                    openScanner();
                } else {
                    boolean cr = perms.contains(Manifest.permission.CAMERA);
                    boolean lr = perms.contains(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (cr) {
                        cameraBlocked = !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                                Manifest.permission.CAMERA);
                    }
                    if (lr) {
                        locationBlocked = !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    // The camera dialog takes precedence, so only one dialog appears even when
                    // both permissions are blocked.
                    if (cameraBlocked) {
                        AppLog.logInfo(TAG, "Camera permission rejected");
                        showPermissionDialog(R.string.permission_reject_camera_title,
                                R.string.permission_reject_camera_content);
                    } else if (locationBlocked) {
                        AppLog.logInfo(TAG, "Location permission rejected");
                        showPermissionDialog(R.string.permission_reject_location_title,
                                R.string.permission_reject_location_content);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected() {
        // Callbacks can arrive after the fragment is detached, and requireActivity would then
        // throw IllegalStateException.
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(new UpdateUiRunnable(this));
        // The Bluetooth link to the address in the current deviceInfo is attempted only while the
        // adapter is on.
        if (BluetoothProfileManager.getInstance().isAdapterEnabled()) {
            String btMac = WifiCastManager.getInstance().deviceInfo.btMac;
            BluetoothProfileManager.getInstance().connectDevice(btMac, this, true);
        }
    }

    @Override
    public void onHeartbeatConnected() {
        if (!isAdded()) {
            return;
        }
        AppLog.logInfo(TAG, "HeartBeat connect successfully");
        // An outdated PC program
        // ends the session entirely: the view returns to the main screen, the cast stops and WLAN
        // disconnects.
        if (HeartbeatSocket.getInstance().oldVersion) {
            AppLog.logInfo(TAG, "PC software version need update");
            // A shared singleton runnable is posted; the cast and WLAN are then torn down right
            // here.
            requireActivity().runOnUiThread(WifiUpdateWarningRunnable.instance);
            WifiCastManager.getInstance().stopConnect();
            WifiConnector.getInstance().disconnect();
        } else {
            // Repeated heartbeats are ignored until a new scan clears the flag.
            if (connecting) {
                return;
            }
            connecting = true;
            requireActivity().runOnUiThread(new OpenProjectionSettingsRunnable(this));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DeviceInfo info = WifiCastManager.getInstance().deviceInfo;
        // isPressed filters out programmatic setChecked calls, such as those at the end of this
        // method and in onPowerChanged, because those calls do not press the view.
        if (buttonView.isPressed() && info != null) {
            boolean btEnable = BluetoothProfileManager.getInstance().isAdapterEnabled();
            BluetoothProfileManager manager = BluetoothProfileManager.getInstance();
            String btMac = info.btMac;
            // An empty or malformed address falls back to BOND_NONE, so getRemoteDevice is never
            // reached with an address it would reject with IllegalArgumentException.
            int bondState = !TextUtils.isEmpty(btMac) && BluetoothAdapter.checkBluetoothAddress(btMac)
                    ? manager.adapter.getRemoteDevice(btMac).getBondState()
                    : BluetoothDevice.BOND_NONE;
            // The toggle acts only with the adapter on and no pairing in progress; in every other
            // case it falls through and the switch is turned back off.
            if (btEnable && bondState != BluetoothDevice.BOND_BONDING) {
                manager.notNeedCloseAudio();
                if (isChecked) {
                    BluetoothProfile profile = manager.profileProxy;
                    // connected starts true and becomes false when the stored device's proxy is
                    // not in STATE_CONNECTED. If there is no proxy or device, it uses the
                    // adapter-wide state for the profile id passed instead.
                    boolean connected = true;
                    BluetoothDevice device;
                    if (profile != null && (device = manager.device) != null) {
                        if (profile.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                            connected = false;
                        }
                    } else if (manager.adapter.getProfileConnectionState(4)
                            != BluetoothProfile.STATE_CONNECTED) {
                        connected = false;
                    }
                    // Without a connection, a full connectDevice is started (flag false). With
                    // one, only the A2DP connect is invoked, and if that returns false while a
                    // callback is still referenced, the callback is told A2DP is off.
                    if (!connected) {
                        manager.connectDevice(info.btMac, this, false);
                    } else if (!manager.invokeProfileMethod(manager.connectA2dpMethod, manager.a2dpProxy)
                            && manager.isReferenceAvailable()) {
                        manager.callbackRef.get().onA2dpStateChanged(false);
                    }
                } else {
                    // Turning the switch off disconnects both the A2DP and the headset proxies;
                    // their results are not checked.
                    manager.invokeProfileMethod(manager.disconnectA2dpMethod, manager.a2dpProxy);
                    manager.invokeProfileMethod(manager.disconnectHeadsetMethod, manager.headsetProxy);
                }
                return;
            }
            // 关闭开关
            audioSwitch.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.projection_start) {
            // 状态 1 表示正在投屏
            if (WifiCastManager.getInstance().getState() == 1) {
                // While casting, the start control works as a stop control, guarded by a
                // confirmation dialog that uses shared singleton listeners.
                CustomAlertDialog confirmDialog = new CustomAlertDialog(requireActivity());
                confirmDialog.setMessage(R.string.ensure_finish_projection);
                confirmDialog.setNegativeButton(R.string.continue_projection, ProjectionCancelClickListener.instance);
                confirmDialog.setPositiveButton(R.string.finish, StopProjectionClickListener.instance);
                confirmDialog.show();
                return;
            }
            PhoneModel model = DeviceUtils.getPhoneModel();
            AppLog.logInfo(DeviceUtils.TAG, "Phone Type is " + model);
            boolean showDialog = true;
            int ordinal = model.ordinal();
            // Only these two model ordinals can skip the unsupported-phone notice; every other
            // model always sees it.
            if (ordinal == 1 || ordinal == 6) {
                String emuiVersion = DeviceUtils.getSystemProperty("ro.build.version.emui", "");
                boolean harmonyOs = DeviceUtils.isHarmonyOs();
                AppLog.logInfo(DeviceUtils.TAG, "emuiVersion: " + emuiVersion + ", isHarmonyOs: " + harmonyOs);
                // String.compareTo compares character by character. The notice is skipped only
                // when the version string sorts at or after the literal and isHarmonyOs returns
                // false.
                showDialog = emuiVersion.compareTo("EmotionUI_11.0.0") < 0 || harmonyOs;
            }
            if (showDialog) {
                CustomAlertDialog dialog = new CustomAlertDialog(requireActivity());
                dialog.setCancelable(false);
                dialog.setMessage(R.string.maybe_unsupported_phone_notice);
                // The dialog is not cancelable, so its single button, a RetryClickListener holding
                // this fragment, is the only way forward.
                dialog.setPositiveButton(R.string.known, new RetryClickListener(this));
                dialog.show();
                return;
            }
            // The USB link is dropped before wireless projection starts, and this happens only on
            // the path where no notice was shown.
            UsbConnectManager.getInstance().disconnect();
            startProjection();
        } else {
            AppLog.logError(TAG, "view id is not know");
        }
    }

    @Override
    public void initView(View layout) {
        scanIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.vector_scan);
        if (scanIcon != null) {
            int width = scanIcon.getIntrinsicWidth();
            int height = scanIcon.getIntrinsicHeight();
            scanIcon.setBounds(0, 0, width, height);
        }
        BluetoothProfileManager.getInstance().registerCallback(this);
        layout.findViewById(R.id.projection_start).setOnClickListener(this);
        projectionText = layout.findViewById(R.id.projection_text);
        projectionImage = layout.findViewById(R.id.projection_img);
        scanCodeText = layout.findViewById(R.id.scan_code);
        introText = layout.findViewById(R.id.tv_scan_introduce);
        deviceText = layout.findViewById(R.id.projection_device);
        audioLayout = layout.findViewById(R.id.pc_audio_layout);
        audioSwitch = layout.findViewById(R.id.pc_audio_switcher);
        audioSwitch.setOnCheckedChangeListener(this);
        notificationHelper = new NotificationHelper(requireActivity());
        // Fills introText before any updateUi call.
        updateScanTip();

        // 上次扫码地址重连
        if (WifiConnector.getInstance().isWifiEnabled()) {
            // Reconnect uses the descriptor saved under "lastConnectedDevice", and only while WLAN
            // is on and a WLAN network is present.
            DeviceInfo info = DeviceInfo.parse(AppLog.getString("lastConnectedDevice", null))
                    .orElse(null);
            if (info != null && WifiConnector.getInstance().hasWifiNetwork()) {
                String ssid = WifiConnector.getInstance().getCurrentSsid();
                // "<unknown ssid>" is the placeholder Android reports when the current SSID cannot
                // be read, so that case is treated as a possible match.
                if (TextUtils.equals(ssid, info.ssid) || TextUtils.equals(ssid, "<unknown ssid>")) {
                    WifiCastManager.getInstance().connectWifi(requireActivity(), info, this);
                }
            }
        }

        if (!BluetoothProfileManager.getInstance().isAdapterEnabled()) {
            // 未打开蓝牙时禁用音频开关
            audioSwitch.setClickable(false);
            audioSwitch.setAlpha(0.5f);
        }

        // The receiver registered here is unregistered in onDestroy; the launch intent is handled
        // last, once all views are bound.
        BluetoothProfileManager.getInstance().registerReceiver();
        handleIntent(requireActivity().getIntent());
    }

    public final void updateUi(boolean init) {
        // init forces the idle layout whatever the cast state. The connected layout needs
        // deviceInfo to be non-null while the state is 1.
        if (!init && WifiCastManager.getInstance().getState() == 1) {
            projectionImage.setImageResource(R.drawable.img_projection_success);
            scanCodeText.setVisibility(View.GONE);
            projectionText.setText(R.string.finish_projection);
            projectionText.setCompoundDrawables(null, null, null, null);
            introText.setVisibility(View.GONE);
            deviceText.setVisibility(View.VISIBLE);
            // The device name fills the placeholder of the localized connected_device string;
            // Locale.ENGLISH fixes the number formatting.
            deviceText.setText(String.format(Locale.ENGLISH,
                    getString(R.string.connected_device),
                    WifiCastManager.getInstance().deviceInfo.deviceName));
            audioLayout.setVisibility(View.VISIBLE);
        } else {
            audioLayout.setVisibility(View.GONE);
            projectionImage.setImageResource(R.drawable.img_projection_pre);
            scanCodeText.setVisibility(View.VISIBLE);
            projectionText.setText(R.string.scan_projection);
            projectionText.setCompoundDrawables(scanIcon, null, null, null);
            introText.setVisibility(View.VISIBLE);
            deviceText.setVisibility(View.GONE);
            // Re-applies the image span, because this branch shows introText again.
            updateScanTip();
        }
    }

    /**
     * 处理启动 Intent 携带的附加参数
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("OpenSuccess")) {
                // The extra is removed so that reading the same activity intent again, as initView
                // does, does not start projection a second time.
                intent.removeExtra("OpenSuccess");
                startProjection();
                return;
            }
            boolean btReconnect = intent.getBooleanExtra("btReconnect", false);
            int state = WifiCastManager.getInstance().getState();
            DeviceInfo info = WifiCastManager.getInstance().deviceInfo;
            // A Bluetooth reconnect needs all four conditions: the extra set, state 1, a known
            // device and a non-empty Bluetooth address. Anything else is only logged.
            if (btReconnect && state == 1 && info != null && !TextUtils.isEmpty(info.btMac)) {
                if (!BluetoothProfileManager.getInstance().isAdapterEnabled()) {
                    AppLog.showToast(R.string.bluetooth_enabled);
                    return;
                }
                // Reused across reconnects; onConnectionChanged dismisses it through
                // dismissDialog.
                if (connectingDialog == null) {
                    connectingDialog = new LoadingDialog(requireActivity(), R.string.bt_connecting);
                }
                connectingDialog.show();
                BluetoothProfileManager.getInstance().connectDevice(info.btMac, this, true);
            } else {
                AppLog.logError(TAG, "ignored: " + btReconnect + "--" + state);
            }
        }
    }

    public final void updateScanTip() {
        Drawable imgDrawable = KpApplication.instance.getDrawable(R.drawable.wlan_icon);
        if (imgDrawable == null) {
            return;
        }
        imgDrawable.setBounds(0, 0, imgDrawable.getIntrinsicWidth(), imgDrawable.getIntrinsicHeight());
        SpannableString spannableDrawable = new SpannableString(getString(R.string.scan_projection_code_tip));
        // The image replaces the single character at index 11 of the localized tip, so every
        // translation must be at least 12 characters long or setSpan throws
        // IndexOutOfBoundsException.
        spannableDrawable.setSpan(new CenteredImageSpan(imgDrawable), 11, 12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        introText.setText(spannableDrawable);
    }

    public final void startProjection() {
        // Checks run in a fixed order (touch service, first-run dialog, then permissions), and
        // each one that stops the flow returns without scanning.
        boolean isEnabled = TouchService.isEnabled();
        if (!isEnabled) {
            if (serviceDialog == null) {
                int content = DeviceUtils.isHarmonyOs() ? R.string.projection_service_warning_harmony :
                        R.string.projection_service_warning;
                serviceDialog = new CustomAlertDialog(getActivity());
                serviceDialog.setCancelable(false);
                serviceDialog.setMessage(content);
                // The dialog's button hands control to OpenAccessibilitySettingsClickListener with
                // this fragment.
                serviceDialog.setPositiveButton(R.string.activate, new OpenAccessibilitySettingsClickListener(this));
            }
            serviceDialog.show();
            return;
        }
        // While the stored flag is true, which is its default, ActivityDialog is started in a new
        // task and this call ends without scanning.
        boolean isFirstPopup = AppLog.getBoolean("isFirstAlert", true);
        if (isFirstPopup) {
            Context context = requireActivity();
            Intent intent = new Intent(context, ActivityDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        notificationHelper.cancelNotification();
        boolean cam = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        boolean loc = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Only the missing permissions are requested, always under code 1, which
        // onRequestPermissionsResult handles. For example, with the camera granted and location
        // missing, only location is requested. The scanner opens directly only when both are
        // already granted.
        boolean granted = false;
        if (cam && loc) {
            granted = true;
        } else if (!cam && !loc) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else if (!cam) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        if (granted) {
            openScanner();
        }
    }

    public final void openScanner() {
        // Three checks run in order: WLAN on, location service on, then Bluetooth. Each failing
        // check shows a prompt and returns.
        boolean wlanEnabled = WifiConnector.getInstance().isWifiEnabled();
        if (!wlanEnabled) {
            CustomAlertDialog dialog = new CustomAlertDialog(requireActivity());
            dialog.setTitleText(R.string.open_wlan);
            dialog.setMessage(R.string.enable_wlan);
            dialog.setPositiveButton(R.string.goto_setting, new WifiSettingsClickListener(this));
            dialog.setNegativeButton(R.string.cancel, SettingsCancelClickListener.instance);
            dialog.show();
            return;
        }
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(
                Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            CustomAlertDialog dialog = new CustomAlertDialog(requireActivity());
            dialog.setTitleText(R.string.open_location_service);
            dialog.setMessage(R.string.enable_location_service);
            dialog.setPositiveButton(R.string.goto_setting, new OpenLocationSettingsClickListener(this));
            dialog.setNegativeButton(R.string.cancel, LocationCancelClickListener.instance);
            dialog.show();
            return;
        }

        // 未打开蓝牙且用户未拒绝时，请求打开蓝牙
        if (!BluetoothProfileManager.getInstance().isAdapterEnabled() && !bluetoothRejected) {
            // Request code 3 is the one onActivityResult treats as the Bluetooth enable request.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 3);
        } else {
            // Clearing the flag means the next attempt will ask to enable Bluetooth again.
            bluetoothRejected = false;
            List<String> formats = new ArrayList<>();
            formats.add(BarcodeFormat.QR_CODE.name());
            // forSupportFragment routes the scan result back to this fragment's onActivityResult;
            // only QR codes are accepted, and the orientation is left unlocked.
            IntentIntegrator.forSupportFragment(this)
                    .setCaptureActivity(QrCodeScanActivity.class)
                    .addExtra("SCAN_ORIENTATION_LOCKED", false)
                    .setDesiredBarcodeFormats(formats)
                    .initiateScan();
        }

    }

    @Override
    public void onA2dpStateChanged(boolean connected) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The state is handed to A2dpConnectionStateRunnable on the UI thread; nothing happens
        // once the fragment has no activity.
        activity.runOnUiThread(new A2dpConnectionStateRunnable(this, connected));
    }

    @Override
    public void onDisconnected() {
        AppLog.logError(TAG, "onDisconnected");
        if (!isAdded()) {
            return;
        }
        // ResetToggleRunnable holding this fragment is posted to the UI thread.
        requireActivity().runOnUiThread(new ResetToggleRunnable(this));
    }

    @Override
    public void onConnectFailed(final int reason) {
        if (!isAdded()) {
            return;
        }
        AppLog.logError(TAG, "HeartBeat connect fail, and onConnectFailed: " + reason);
        // The failure reason is passed unchanged to ShowToastRunnable on the UI thread.
        requireActivity().runOnUiThread(new ShowToastRunnable(this, reason));
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // The connecting dialog closes on either outcome; a failure also posts a notification,
        // while success removes any earlier one.
        dismissDialog();
        if (connected) {
            notificationHelper.cancelNotification();
        } else {
            notificationHelper.showConnectFailedNotification();
        }
    }

    @Override
    public void onPowerChanged(boolean powerOn) {
        // Mirrors the disabled look from initView: clickable follows the power state and alpha
        // drops to 0.5 when off. The setChecked(false) call is not a press, so onCheckedChanged
        // ignores it.
        audioSwitch.setClickable(powerOn);
        if (powerOn) {
            audioSwitch.setAlpha(1f);
        } else {
            audioSwitch.setChecked(false);
            audioSwitch.setAlpha(0.5f);
        }
    }

    @Override
    public void onBondResult(boolean successful) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The bond result is handed to ToggleEnabledRunnable on the UI thread; nothing happens
        // once the fragment has no activity.
        activity.runOnUiThread(new ToggleEnabledRunnable(this, successful));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_projection_wifi;
    }

    public final void dismissDialog() {
        // Checking isShowing avoids dismissing a dialog that was never shown or is already closed.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * Used by both blocked-permission branches of onRequestPermissionsResult; the positive button
     * goes to OpenAppSettingsClickListener with this fragment.
     */
    public final void showPermissionDialog(int titleResId, int messageResId) {
        CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
        dialog.setTitleText(titleResId);
        dialog.setMessage(messageResId);
        dialog.setPositiveButton(R.string.goto_setting, new OpenAppSettingsClickListener(this));
        dialog.setNegativeButton(R.string.cancel, SettingsDismissClickListener.instance);
        dialog.show();
    }
}
