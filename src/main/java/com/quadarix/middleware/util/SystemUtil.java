/*
 * Reports the SDK level as "Android_SDK_" plus the number, e.g. "Android_SDK_19".
 */
package com.quadarix.middleware.util;

import android.os.Build;

public class SystemUtil {
    public static String getSysVer() {
        return "Android_SDK_" + Build.VERSION.SDK_INT;
    }

}
