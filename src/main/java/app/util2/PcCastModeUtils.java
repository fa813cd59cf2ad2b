/*
 * Reports whether the device is in PC cast mode by calling a platform utility class found by name
 * at run time. Also holds a fixed set of application package names, filled when the class loads.
 */
package app.util2;

import android.util.Log;

import app.log2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class PcCastModeUtils {

    public static final Logger log = Logger.getInstance();
    /**
     * Filled once by the static block below; the HashSet drops repeats and keeps no order.
     */
    public static Set<String> specialPackages = new HashSet();

    static {
        // Printed only when DEBUG is on.
        log.info("UtilTools", "device type is ");
        specialPackages.add("com.huawei.android.airsharing");
        specialPackages.add("com.huawei.himovie");
        specialPackages.add("com.huawei.hwvplayer");
        specialPackages.add("com.huawei.himovie.overseas");
        specialPackages.add("com.huawei.dmsdp");
        specialPackages.add("com.android.gallery3d");
        specialPackages.add("com.huawei.photos");
        specialPackages.add("com.android.mediacenter");
        specialPackages.add("com.huawei.music");
        specialPackages.add("com.huawei.filemanager.desktopinstruction");
        specialPackages.add("com.huawei.desktop.explorer");
        specialPackages.add("com.huawei.health");
        specialPackages.add("com.huawei.pcassistant");
        specialPackages.add("com.huawei.smurfs.lxg");
        specialPackages.add("com.huawei.test.fts.addon.wfd");
        specialPackages.add("com.huawei.nearby");
        specialPackages.add("com.huawei.controlcenter");
        specialPackages.add("com.huawei.hwddmp");
    }

    /**
     * Looks up the class and its public no-argument method on every call and invokes them; for a
     * static method, the receiver passed is ignored. A Boolean result is returned as is. A null or
     * non-Boolean result yields false, and so does any of the five caught failures, after an error
     * log. Other exceptions propagate to the caller.
     */
    public static boolean isPcCastMode() {
        boolean castMode = false;

        try {
            Class classUtil = Class.forName("android.util.HwPCUtils");
            Method isCastMode = classUtil.getMethod("isPcCastMode");
            Object result = isCastMode.invoke(classUtil);
            if (result instanceof Boolean) {
                castMode = (Boolean) result;
            }
        } catch (ClassNotFoundException e) {
            Log.e("UtilTools",
                    log.format("fail to getIsInPCScreen ClassNotFoundException"));
        } catch (NoSuchMethodException e) {
            Log.e("UtilTools",
                    log.format("fail to getIsInPCScreen NoSuchMethodException"));
        } catch (IllegalAccessException e) {
            Log.e("UtilTools",
                    log.format("fail to getIsInPCScreen IllegalAccessException"));
        } catch (InvocationTargetException e) {
            Log.e("UtilTools",
                    log.format("fail to getIsInPCScreen InvocationTargetException"));
        } catch (IllegalArgumentException e) {
            Log.e("UtilTools",
                    log.format("fail to getIsInPCScreen IllegalArgumentException"));
        }


        return castMode;
    }
}
