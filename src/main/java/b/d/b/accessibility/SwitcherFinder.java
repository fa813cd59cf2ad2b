/*
 * Maps a row node to the Optional returned by looking up the switcher id beneath it. The Function
 * is raw, so callers must cast the result.
 */
package b.d.b.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import com.huawei.kassistant.service.TouchService;

import java.util.function.Function;

public final class SwitcherFinder implements Function {
    public static final SwitcherFinder INSTANCE = new SwitcherFinder();

    @Override
    public final Object apply(Object node) {
        return TouchService.findNodeById((AccessibilityNodeInfo) node,
                "com.huawei.systemmanager:id/switcher");
    }
}
