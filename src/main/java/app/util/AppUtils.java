package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.projection.WifiProjectionFragment;

/**
 * Opens system settings pages for the app: its own details page, and the Settings home that
 * TouchService walks from.
 */
public class AppUtils {
    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * 打开应用详情设置页（授予权限）
     *
     * @param activity 当前页面
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with the app's own name selects this app's details page. No fragment
        // is given.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Opens the Settings home; TouchService then walks it to the projection settings.
     *
     * @param fragment 投屏页面
     */
    public static void openSettings(WifiProjectionFragment fragment) {
        // Fragment.startActivity needs the fragment attached to an activity.
        fragment.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
