/*
 * Forwards debug messages to Android's Log under the caller's own tag.
 */
package com.mg.usercentersdk.util;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "MGAndroidSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
