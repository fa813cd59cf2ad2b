/*
 * Parses the semicolon-separated text of a scanned QR code into connection details for a Wi-Fi
 * network and a device, and rejects codes that fail validation. parse splits the text into
 * key-value pairs and fills the public fields, using empty strings as defaults. It then runs an
 * ordered chain of checks in which the first failure is logged and yields an empty result.
 * isValidPort is shared by the port checks.
 */
package app.net.wifi;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import app.log.AppLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DeviceInfo {
    public static final String TAG = "c";

    /**
     * qr code raw text
     */
    public String rawInfo;

    /**
     * Wifi ssid
     */
    public String ssid;

    /**
     * wifi pwd
     */
    public char[] password;

    /**
     * KAS display name
     */
    public String deviceName;

    /**
     * Connect port, should between 0 and 65535
     */
    public String port;

    /**
     * KAS Wifi ip address
     */
    public String ip;

    /**
     * KAS bt mac address
     */
    public String btMac;

    /**
     * control port
     */
    public String controlPort;

    /**
     * pincode, may be empty
     */
    public String pinCode;


    public DeviceInfo(final String rawInfo) {
        this.rawInfo = rawInfo;
    }

    /**
     * 把结构化的字符串二维码解析成实体
     *
     * @param qrText 二维码解析出的文本
     * @return 解析后的实体，如果二维码异常则为空
     */
    public static Optional<DeviceInfo> parse(final String qrText) {
        // Null or empty text, or text over 256 characters, is rejected before any splitting.
        if (TextUtils.isEmpty(qrText) || qrText.length() > 256) {
            return Optional.empty();
        }

        DeviceInfo deviceInfo = new DeviceInfo(qrText);
        String[] array = qrText.split(";");
        // 第一个跳过，剩下的都是一个键值对，用冒号分隔
        final Map<String, String> parseResult = new HashMap<>();
        // A segment without exactly one colon keeps its key with an empty value, so "IP:x:y"
        // stores IP as "". A repeated key keeps its last value.
        for (int i = 1; i < array.length; ++i) {
            String[] subArray = array[i].split(":");
            if (subArray.length != 2) {
                parseResult.put(subArray[0], "");
            } else {
                parseResult.put(subArray[0], subArray[1]);
            }
        }
        deviceInfo.ssid = parseResult.getOrDefault("S", "");
        deviceInfo.password = parseResult.getOrDefault("P", "").toCharArray();
        deviceInfo.deviceName = parseResult.getOrDefault("DeviceName", "");
        deviceInfo.port = parseResult.getOrDefault("Port", "");
        deviceInfo.ip = parseResult.getOrDefault("IP", "");
        // Colons separate keys from values, so the MAC must arrive dash-separated and is turned
        // into colon form here.
        deviceInfo.btMac = parseResult.getOrDefault("BtMac", "").replaceAll("-", ":");
        String btName = parseResult.getOrDefault("BtName", "");
        // controlPort and pinCode stay null when their keys are absent, which the checks below
        // treat differently from present but empty.
        if (parseResult.containsKey("ControlPort")) {
            deviceInfo.controlPort = parseResult.getOrDefault("ControlPort", "");
        }
        if (parseResult.containsKey("PinCode")) {
            deviceInfo.pinCode = parseResult.getOrDefault("PinCode", "");
        }
        // Checks run in this order: ssid non-empty, password exactly 8 chars, name and ip
        // non-empty, control port valid if given, and pin absent, empty or 6 chars. Only after all
        // of these pass does the port decide. Example: "P:1234567" fails at the password step
        // whatever else the code holds.
        boolean isInfoValid = false;
        if (TextUtils.isEmpty(deviceInfo.ssid)) {
            AppLog.error(TAG, "Ssid is empty");
        } else if (deviceInfo.password == null || deviceInfo.password.length != 8) {
            AppLog.error(TAG, "Pwd is empty or invalid");
        } else if (TextUtils.isEmpty(deviceInfo.deviceName)) {
            AppLog.error(TAG, "DeviceName is empty");
        } else if (TextUtils.isEmpty(deviceInfo.ip)) {
            AppLog.error(TAG, "Ip is empty");
        } else if (parseResult.containsKey("ControlPort")
                && (TextUtils.isEmpty(deviceInfo.controlPort) || !isValidPort(deviceInfo.controlPort))) {
            AppLog.error(TAG, "File control port  is valid");
        } else if (!parseResult.containsKey("PinCode") || TextUtils.isEmpty(deviceInfo.pinCode)
                || deviceInfo.pinCode.length() == 6) {
            isInfoValid = isValidPort(deviceInfo.port);
        } else {
            AppLog.error(TAG, "Pin code length is valid");
        }

        if (!isInfoValid) {
            return Optional.empty();
        } else {
            // 不合法的蓝牙地址直接不要
            if (!TextUtils.isEmpty(deviceInfo.btMac) && !BluetoothAdapter.checkBluetoothAddress(deviceInfo.btMac)) {
                deviceInfo.btMac = "";
            }
            return Optional.of(deviceInfo);
        }

    }

    /**
     * Accepts decimal strings from 0 to 65535 as parsed by Integer.parseInt. "70000" fails the
     * range test and "abc" fails the parse, and each failure is logged.
     */
    public static boolean isValidPort(String strPort) {
        try {
            int port = Integer.parseInt(strPort);
            if (!(port >= 0 && port <= 65535)) {
                AppLog.error(TAG, "Port is invalid: " + strPort);
                return false;
            }
        } catch (NumberFormatException e) {
            AppLog.error(TAG, "Port isn't a number: " + strPort);
            return false;
        }
        return true;
    }
}
