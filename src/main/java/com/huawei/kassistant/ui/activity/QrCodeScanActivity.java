package com.huawei.kassistant.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.base.BaseActivity;

import com.huawei.kassistant.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR code scanning screen that forwards lifecycle, key and permission events to
 * CaptureManager.
 */
public class QrCodeScanActivity extends BaseActivity implements View.OnClickListener {
    public CaptureManager captureManager;

    public DecoratedBarcodeView barcodeView;

    /**
     * 初始化二维码扫描界面
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.scan_back).setOnClickListener(this);
        barcodeView = findViewById(R.id.scan_barcode);
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // 启动单次扫码: the decoder stops after the first result.
        captureManager.decode();
    }

    /**
     * 获取二维码扫描界面布局
     *
     * @return 布局
     */
    @Override
    public int getLayoutResId() {
        return R.layout.activity_qr_code_scan;
    }

    /**
     * 点击二维码的界面上的后退按钮
     *
     * @param view 当前二维码的界面
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scan_back) {
            finish();
        }
    }

    /**
     * 用于QrCodeScanActivity的Resume的处理
     */
    @Override
    public void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    /**
     * 用于QrCodeScanActivity的Pause的处理
     */
    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    /**
     * 用于QrCodeScanActivity的Destroy的处理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    /**
     * 按键事件优先交给扫描视图处理
     *
     * @param keyCode 键值
     * @param event   事件值
     * @return 是否已处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets first chance at the key; only keys it does not consume reach the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * QrActivity的保存状态处理
     *
     * @param outState 输出参数
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the orientation lock so initializeFromIntent can restore it from
        // savedInstanceState.
        captureManager.onSaveInstanceState(outState);
    }

    /**
     * 响应用户授权标识 请求代码 权限 授予结果
     *
     * @param requestCode  请求码
     * @param permissions  permission值
     * @param grantResults 授权结果
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
