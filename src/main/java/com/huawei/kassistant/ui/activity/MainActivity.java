/*
 * Hosts the app's two tabs, projection then files, in a ViewPager and keeps the title in step with
 * the selected tab. It also routes menu, USB, accessibility and back-key events. initView creates
 * the fragments, restores the tab, swaps in fragments the system re-created and forwards the
 * launch intent to the Wi-Fi page. It also registers an accessibility listener, a USB broadcast
 * receiver and a UsbConnectManager listener, all three of which onDestroy removes.
 * onActivityResult ends the screen-recording permission request by starting the recording service
 * or sending a cancel message to the USB accessory.
 */
package com.huawei.kassistant.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.cast.WifiCastManager;
import app.usb.aoa.CastSession;
import app.usb.aoa.UsbConnectManager;
import app.usb.aoa.UsbStateReceiver;
import app.projection.FileFragment;
import app.projection.ProjectionTabFragment;
import b.d.b.ui.listener.AccessibilityStateListener;
import b.d.b.ui.listener.BubbleRunnable;
import b.d.b.ui.listener.HelpMenuClickListener;
import b.d.b.ui.listener.KnowClickListener;
import b.d.b.ui.listener.MainPagerAdapter;
import b.d.b.ui.listener.UnsupportedPhoneRunnable;
import ui.dialog.CustomAlertDialog;
import ui.dialog.MenuPopup;

import com.huawei.android.airsharing.torrinia.MediaRecordService;
import com.huawei.kassistant.KpApplication;
import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.FooterView;
import com.huawei.kassistant.service.AppExitService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MenuPopup.MenuItemListener,
        CastSession, UsbConnectManager.StateListener {
    /**
     * MainActivity TAG
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    public TextView titleText;

    public FileFragment fileFragment;

    public ProjectionTabFragment projectionFragment;

    public ViewPager pager;

    public MenuPopup menuPopup;

    public ImageView menuButton;

    public FooterView footer;

    /**
     * Filled projection first, then files. updateTitle and onPageSelected treat pager positions 0
     * and 1 in the same order.
     */
    public List<Fragment> fragments = new ArrayList<>();

    public AccessibilityManager accessibilityManager;

    public AccessibilityManager.AccessibilityStateChangeListener accessibilityListener;

    public MediaProjectionManager projectionManager;

    public UsbStateReceiver usbReceiver;

    /**
     * Time of the last back press that showed the exit toast, in milliseconds. It starts at 0, so
     * the first press always shows the toast.
     */
    public long lastBackPressTime;

    /**
     * 初始化主页面
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        AppLog.info(TAG, "Main Activity  init View is called");
        titleText = findViewById(R.id.main_title);
        menuButton = findViewById(R.id.main_menu);
        footer = findViewById(R.id.main_footer);

        menuButton.setOnClickListener(new HelpMenuClickListener(this));

        fileFragment = new FileFragment();
        projectionFragment = new ProjectionTabFragment();
        fragments.add(projectionFragment);
        fragments.add(fileFragment);
        pager = findViewById(R.id.main_pager);
        // With a limit of 2 and only two pages, neither fragment is torn down when the user swipes
        // away from it.
        pager.setOffscreenPageLimit(fragments.size());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager(), 1));
        // 切换页面
        if (null != savedInstanceState) {
            // Restores the tab saved under "tabIndex" in onSaveInstanceState; a fresh start opens
            // the projection tab.
            pager.setCurrentItem(savedInstanceState.getInt("tabIndex"));
        } else {
            pager.setCurrentItem(0);
        }
        updateTitle();
        // On a restore the system has already re-created the pages and the pager shows those, so
        // they are the ones kept; taken only now, as their views come later than onPageSelected.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof FileFragment) {
                fileFragment = (FileFragment) restored;
            } else if (restored instanceof ProjectionTabFragment) {
                projectionFragment = (ProjectionTabFragment) restored;
            }
        }
        footer.setupViewPager(pager);
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityListener = new AccessibilityStateListener(this);
        accessibilityManager.addAccessibilityStateChangeListener(accessibilityListener);
        // 启动应用退出服务
        startService(new Intent(this, AppExitService.class));
        // Posting to the footer runs BubbleRunnable on a later pass of the main thread, after this
        // initialisation has returned.
        footer.post(new BubbleRunnable(this));
        // Called after the fragments exist; handleIntent returns early until
        // projectionFragment.isAdded() is true.
        handleIntent();
        // 注册USB状态广播接收器
        usbReceiver = new UsbStateReceiver(this);
        IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbReceiver, usbFilter);
        // The singleton keeps a reference to this activity until onDestroy removes it from
        // listeners.
        UsbConnectManager.getInstance().addListener(this);
    }

    /**
     * Passes the current intent to the Wi-Fi page inside the projection tab, and does nothing when
     * that page is null. onNewIntent calls this again with each new intent.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        if (!projectionFragment.isAdded()) {
            return;
        }
        if (null != projectionFragment.wifiFragment) {
            // 处理Intent
            projectionFragment.wifiFragment.handleIntent(intent);
        }
    }

    @Override
    public void onAccessoryReady() {
        // runOnUiThread runs the check on the main thread, whichever thread delivers this
        // callback.
        runOnUiThread(new UnsupportedPhoneRunnable(this));
    }

    /**
     * 显示更新提示弹窗
     */
    public void showUpdateWarning() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.update_warning);
        dialog.setPositiveButton(R.string.known, KnowClickListener.INSTANCE);
        dialog.show();
    }

    public final void updateTitle() {
        // Position 0 shows the projection title; any other position shows the files title.
        int titleId = (pager.getCurrentItem() == 0) ? R.string.projection : R.string.file;
        titleText.setText(titleId);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    /**
     * 页面切换时更新标题，切到文件页且列表为空时加载文件
     *
     * @param position position code
     */
    @Override
    public void onPageSelected(int position) {
        updateTitle();
        // Acts only when the file tab is selected and its fragment is attached. An empty item list
        // then triggers that fragment's storage permission request.
        if ((position == 1) && fileFragment.isAdded()) {
            if (fileFragment.items.isEmpty()) {
                // 检查存储权限
                fileFragment.requestStoragePermission();
            }
        }
    }

    /**
     * 菜单项点击，打开帮助或关于页面
     * @param position position
     */
    @Override
    public void onItemClick(int position) {
        Intent intent;
        // Position 0 opens help and position 1 opens About. Other positions are logged and
        // ignored.
        if (position == 0) {
            // 点击帮助与反馈，打开投屏帮助页面
            intent = new Intent(this, UsingHelpActivity.class);
        } else if (position == 1) {
            // 打开关于页面
            intent = new Intent(this, AboutActivity.class);
        } else {
            AppLog.error(TAG, "Unknown onItemClicked");
            return;
        }
        startActivity(intent);
    }

    /**
     * 处理屏幕录制权限申请结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 申请录制权限
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                AppLog.info(TAG, "user has agreed record screen permission");
                // 用户授权通过且USB仍连接时开始投屏
                if (!UsbConnectManager.getInstance().accessoryConnected) {
                    AppLog.info(TAG, "granted permission ignored: usb disconnected");
                    return;
                }
                Intent recordIntent = new Intent(this, MediaRecordService.class);
                recordIntent.putExtra("resultCode", resultCode);
                recordIntent.putExtra("data", data);
                // The result code and result intent go to MediaRecordService.
                // startForegroundService requires that service to call startForeground soon after
                // it starts.
                startForegroundService(recordIntent);
            } else {
                AppLog.info(TAG, "user has denied record screen permission");
                // 用户取消屏幕录制，返回取消投屏指令
                JSONObject json = new JSONObject();
                try {
                    json.put("OperType", "CancelCastReq");
                } catch (JSONException e) {
                    AppLog.error(TAG, "JsonException for CancelCastReq");
                    return;
                }
                // Frames the message as an 8-byte header followed by the encoded JSON body. The
                // header holds the int 0 at offset 0 and the body length at offset 4, so a 40-byte
                // body gives a header carrying 0 and 40.
                byte[] body = AppLog.encode(json.toString().getBytes(StandardCharsets.UTF_8));
                byte[] header = new byte[8];
                AppLog.writeInt(0, header, 0);
                AppLog.writeInt(body.length, header, 4);
                UsbConnectManager.getInstance().writeToAccessory(header, header.length, body, body.length);
            }
        }
    }

    /**
     * 点击返回按钮
     */
    @Override
    public void onBackPressed() {
        long time = System.currentTimeMillis();
        // Two presses within 2000 ms take the exit branch. Example: a press at 10000 ms shows the
        // toast and stores 10000. A press at 11500 ms is 1500 ms later, so it exits; a press at
        // 12500 ms would show the toast again instead.
        if (time - lastBackPressTime > 2000) {
            AppLog.showToast(R.string.app_exit);
            lastBackPressTime = time;
        } else {
            // Clears the application's pending wireless projection flag before choosing between
            // quitting and going to the background.
            KpApplication.instance.wirelessProjectionPending = false;
            int castState = WifiCastManager.getInstance().getState();
            // 未处于无线连接且未投屏时，断开连接并退出应用
            if ((castState != 1) && (!UsbConnectManager.getInstance().projecting)) {
                WifiCastManager.getInstance().stopConnect();
                AppExitManager.exitApp();
            } else {
                // 连接或投屏中时退到后台
                moveTaskToBack(true);
            }
        }
    }

    /**
     * 移除无障碍监听
     */
    @Override
    public void onDestroy() {
        AppLog.info(TAG, "Main activity on Destroy is called");
        accessibilityManager.removeAccessibilityStateChangeListener(accessibilityListener);
        unregisterReceiver(usbReceiver);
        // Removes this activity directly from the manager's listener list, undoing addListener in
        // initView.
        UsbConnectManager.getInstance().listeners.remove(this);
        super.onDestroy();
    }

    /**
     * 获取mainactivity的界面
     *
     * @return 获取布局
     */
    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * 处理新的Intent
     *
     * @param intent intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent, which handleIntent reads, return this new intent instead of
        // the launch one.
        setIntent(intent);
        handleIntent();
    }

    /**
     * 保存当前页签序号
     *
     * @param outState outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in initView, so a re-created activity reopens the same tab.
        outState.putInt("tabIndex", pager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHandshakeDone() {
    }

    @Override
    public void onStreamStart() {
    }


    @Override
    public void onStreamStop() {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
