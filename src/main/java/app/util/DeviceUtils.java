package app.util;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.log.AppLog;
import b.d.b.accessibility.PhoneModel;

import com.huawei.kassistant.KpApplication;

import java.util.UUID;

/**
 * Device facts: which of the known phone models this is, system properties, name and id.
 */
public class DeviceUtils {
    public static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Matches Build.MODEL against the model prefixes; UNKNOWN when none fits.
     *
     * @return the phone model
     */
    public static PhoneModel getPhoneModel() {
        String model = Build.MODEL;
        if (model != null) {
            // The first match in enum order wins, so a code that is a prefix of another must be
            // declared after the longer one.
            for (PhoneModel phoneModel : PhoneModel.values()) {
                // UNKNOWN is skipped, so its code never matches.
                if (phoneModel != PhoneModel.UNKNOWN && model.startsWith(phoneModel.code)) {
                    return phoneModel;
                }
            }
        }
        return PhoneModel.UNKNOWN;
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties.
     *
     * @param key property name
     * @param def value when the property is unset or cannot be read
     * @return the property value
     */
    public static String getSystemProperty(String key, String def) {
        try {
            // get is static, so invoke takes a null target.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return value == null ? def : (String) value;
        } catch (ReflectiveOperationException | ClassCastException e) {
            AppLog.error(TAG, "get system property failed: " + key);
            return def;
        }
    }

    /**
     * The name the user gave the phone, else its model.
     *
     * @return the device name
     */
    public static String getDeviceName() {
        String name = null;
        // Until the application instance exists, only the model is returned.
        if (KpApplication.instance != null) {
            name = Settings.Global.getString(KpApplication.instance.getContentResolver(), "device_name");
        }
        // An empty name also falls back to the model.
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * The id this phone gives the PC, made once and kept in the preferences.
     *
     * @return the device id
     */
    public static String getUuid() {
        String uuid = AppLog.getString("uuid", null);
        // The first call creates and stores the id. Later calls return the stored one.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppLog.putString("uuid", uuid);
        }
        return uuid;
    }

    /**
     * True while a network the app joined for Wi-Fi projection is still configured, which must be
     * dropped before a USB projection.
     *
     * @return whether the Wi-Fi connection needs resetting
     */
    public static boolean needWifiReset() {
        SharedPreferences preferences = AppLog.getPreferences();
        // Missing preferences or a netId of 0, which is also the default for an absent key, mean
        // no reset.
        return preferences != null && preferences.getInt("netId", 0) != 0;
    }

    /**
     * True on a HarmonyOS build, which names its platform version in a system property.
     *
     * @return whether the system is HarmonyOS
     */
    public static boolean isHarmonyOs() {
        // Any non-empty value counts.
        return !TextUtils.isEmpty(getSystemProperty("hw_sc.build.platform.version", ""));
    }

    /**
     * Both projection kinds need Wi-Fi for the wireless one; without it only USB is offered.
     *
     * @return whether Wi-Fi and USB projection are both offered
     */
    public static boolean isDualCastSupported() {
        // KpApplication.instance must be set before this is called.
        return KpApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
