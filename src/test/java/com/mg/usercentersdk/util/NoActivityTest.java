package com.mg.usercentersdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mg.usercentersdk.util.android.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Before the platform's init there is no current activity; this class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NoActivityTest {
    @Test
    public void toastStringAndExitDoNothingWithoutAnActivity() {
        AndroidUtil.showToast("hello");
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", AndroidUtil.getString(android.R.string.ok));
        AndroidUtil.exitApp();
    }
}
