/*
 * Returns true only when the device's Android API level is at least Jelly Bean.
 */
package tv.melsadex.sdk.util;

import android.os.Build;

public class CompatibilityUtils {

    public static boolean isCompatible() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        return true;
    }
}
