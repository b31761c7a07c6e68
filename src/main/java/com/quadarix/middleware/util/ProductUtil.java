/*
 * Reads build strings: the model and display with spaces removed, and the serial on API 9 and up,
 * otherwise "unknow".
 */
package com.quadarix.middleware.util;

import android.os.Build;

public class ProductUtil {
    public static String getProductModel() {
        return Build.MODEL.replace(" ", "");
    }

    public static String getProductSerial() {
        // Serial need API 9 or newer
        if (Build.VERSION.SDK_INT >= 9)
            return  Build.SERIAL;
        else
            return "unknow";
    }

    public static String getProductVersion() {
        return Build.DISPLAY.replace(" ", "");
    }
}
