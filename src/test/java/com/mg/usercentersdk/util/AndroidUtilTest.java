/*
 * Robolectric tests of the static helpers in `AndroidUtil`: screen metrics and unit conversion,
 * locale checks, window flags and orientation, dialogs, toasts, strings and exit, device identity,
 * external storage, a certificate pin and view-tree search. Each test starts from a freshly set-up
 * activity. Helpers that have no activity argument (toast, string lookup, exit) are called only
 * after `initPlatform`, which gives them the platform's activity. Device qualifiers, the default
 * locale and shadow state are changed inside single tests to steer each branch.
 */
package com.mg.usercentersdk.util;

import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mg.usercentersdk.UserCenterRule;
import com.mg.usercentersdk.util.android.AndroidUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    /**
     * Parsed as X.509 in `onlyThePinnedCertificatePasses`, where the pin check must reject it.
     */
    static final String UNPINNED_CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBjzCCATWgAwIBAgIUUPls+kSQ0nFzjySJOTadKX1O0zcwCgYIKoZIzj0EAwIw\n"
            + "HTEbMBkGA1UEAwwSbm90LnBpbm5lZC5leGFtcGxlMB4XDTI2MTIxNzIzMDUyN1oX\n"
            + "DTM2MTIxNDIzMDUyN1owHTEbMBkGA1UEAwwSbm90LnBpbm5lZC5leGFtcGxlMFkw\n"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBBbJLtSi3aWCPvMTL92YAQZr2hxeXv5C\n"
            + "ED1FX8UONA/ri8+x580qRAMBnvx1ptkACBh/C7V7jSG7ZE5M8FQUSKNTMFEwHQYD\n"
            + "VR0OBBYEFPXx/s3DKbgpMUQX7T8fK2en2PwwMB8GA1UdIwQYMBaAFPXx/s3DKbgp\n"
            + "MUQX7T8fK2en2PwwMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIg\n"
            + "OeqgN9TxBjptQ1eYMMzQaU4ezpCfc4IhoXA/Tae9yrwCIQDqRjK7i9R+nJlewQCJ\n"
            + "ISGt6ErzHxvz6b3fZaXM1QPS/A==\n"
            + "-----END CERTIFICATE-----\n";

    @Rule
    public UserCenterRule userCenter = new UserCenterRule();

    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-xhdpi")
    public void screenSizeAndUnits() {
        assertEquals(800, AndroidUtil.getScreenWidth(activity));
        assertEquals(AndroidUtil.getDisplayMetrics(activity).heightPixels, AndroidUtil.getScreenHeight(activity));
        assertEquals(2.0f, AndroidUtil.getDisplayMetrics(activity).density, 0f);
        // 10.3 dp × 2 = 20.6 px, which comes out as 21, so the result is rounded, not truncated.
        assertEquals(21, new AndroidUtil().dp2px(activity, 10.3f));
        // 101 px / 2 = 50.5 dp, which comes out as 51.
        assertEquals(51, AndroidUtil.px2dp(activity, 101));
    }

    @Test
    public void locale() {
        // Changes the JVM default locale, which the language and region helpers read.
        Locale.setDefault(Locale.TAIWAN);
        assertTrue(AndroidUtil.isLanguageChinese());
        assertEquals("zh", AndroidUtil.getLanguage());
        assertEquals("TW", AndroidUtil.getRegion());
        Locale.setDefault(Locale.US);
        assertFalse(AndroidUtil.isLanguageChinese());

        // `isZh` expects true for English in China and false for Chinese in Taiwan, so the
        // language "zh" alone does not decide it.
        RuntimeEnvironment.setQualifiers("en-rCN");
        assertTrue(AndroidUtil.isZh(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertFalse(AndroidUtil.isZh(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void windowFlagsAndOrientation() {
        AndroidUtil.setKeepUnLockScreen(activity, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AndroidUtil.setKeepUnLockScreen(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assertFalse(AndroidUtil.isLandscape(activity));
        // On a portrait activity, `false` requests no orientation and `true` requests landscape.
        AndroidUtil.setScreenDir(activity, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        AndroidUtil.setScreenDir(activity, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("land");
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AndroidUtil.isLandscape(landscape));
        // On a landscape activity the rule flips: `true` requests nothing and `false` requests
        // portrait, so a fixed orientation is requested only when it differs from the current one.
        AndroidUtil.setScreenDir(landscape, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, landscape.getRequestedOrientation());
        AndroidUtil.setScreenDir(landscape, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.getRequestedOrientation());
    }

    @Test
    public void dialogToastStringAndExitUseThePlatformsActivity() {
        // Even with both listeners null, the dialog shows OK and Cancel buttons.
        AlertDialog dialog = AndroidUtil.showDialog(activity, "Title", "Message", null, null);
        assertTrue(dialog.isShowing());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Toast, string lookup and exit use the platform's activity, so the platform must be set
        // up first.
        initPlatform(activity);
        AndroidUtil.showToast("first");
        AndroidUtil.showToast("second");
        // Only the latest toast is checked.
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(android.R.string.ok), AndroidUtil.getString(android.R.string.ok));

        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // One fake app task is registered, so `exitApp` is seen by that task being finished and
        // removed.
        shadowOf(activityManager).setAppTasks(List.of(task));
        AndroidUtil.exitApp();
        assertTrue(shadowOf(task).isFinishedAndRemoved());
    }

    @Test
    public void device() throws Exception {
        assertTrue(AndroidUtil.getRequesUserAgent().startsWith("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ";"));

        String serial = AndroidUtil.getSerial();
        // Repeated calls give the same id.
        assertEquals(serial, AndroidUtil.getSerial());
        // The id's low 64 bits are `Build.SERIAL.hashCode()`.
        assertEquals(Build.SERIAL.hashCode(), UUID.fromString(serial).getLeastSignificantBits());
        ShadowBuild.setModel("another model");
        // Changing the model changes the id, so the model feeds the other half.
        assertNotEquals(serial, AndroidUtil.getSerial());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
        // With `SERIAL` null the id is still produced, and its low half is a fixed value.
        assertEquals(-905839116, UUID.fromString(AndroidUtil.getSerial()).getLeastSignificantBits());

        assertFalse(AndroidUtil.isDebugMode(activity));
        // Sets the debuggable flag on the installed package info that `isDebugMode` reads.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AndroidUtil.isDebugMode(activity));

        assertEquals(SystemClock.elapsedRealtime(), AndroidUtil.getSystemBootElapsedMillis());
        assertTrue(AndroidUtil.isInUIThread());
        // Run on a worker thread, the same check returns false.
        assertFalse(Executors.newSingleThreadExecutor().submit(AndroidUtil::isInUIThread).get());
    }

    @Test
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // When storage is not mounted, the free space reported is 0, not an error.
        assertFalse(AndroidUtil.isExistSDCard());
        assertEquals(0, AndroidUtil.freeSpaceOnSd());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1000000);
        assertTrue(AndroidUtil.isExistSDCard());
        // 1,000,000 available blocks of the shadow's default 4096 bytes is 4,096,000,000 bytes, or
        // 3906.25 MiB, so the result is whole MiB of available, not free, blocks.
        assertEquals(3906, AndroidUtil.freeSpaceOnSd());
    }

    @Test
    public void onlyThePinnedCertificatePasses() throws Exception {
        X509Certificate unpinned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNPINNED_CERT.getBytes(StandardCharsets.US_ASCII)));
        assertFalse(AndroidUtil.checkMySSLCNCert(new SslCertificate(unpinned)));
        // A certificate built only from names fails the pin as well.
        assertFalse(AndroidUtil.checkMySSLCNCert(new SslCertificate("to", "by", new Date(), new Date())));
    }

    @Test
    public void viewTree() {
        FrameLayout root = new FrameLayout(activity);
        FrameLayout left = new FrameLayout(activity);
        TextView right = new TextView(activity);
        TextView nested = new TextView(activity);
        // The tree: `root` holds `left` (100×100 at 0,0) and `right` (100×100 with left margin
        // 100), and `left` holds `nested` (50×50).
        left.addView(nested, new FrameLayout.LayoutParams(50, 50));
        root.addView(left, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(100, 100);
        rightParams.leftMargin = 100;
        root.addView(right, rightParams);

        List<View> texts = AndroidUtil.findChildren(root, view -> view instanceof TextView, true);
        // Recursive search lists direct children before grandchildren: `right` comes before
        // `nested`, although `nested` is inside the earlier child.
        assertEquals(List.of(right, nested), texts);
        assertEquals(List.of(right), AndroidUtil.findChildren(root, view -> view instanceof TextView, false));

        activity.addContentView(root, new ViewGroup.LayoutParams(200, 100));
        // Lays the views out so screen positions are real before the hit tests.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        assertSame(right, AndroidUtil.getViewByScreenPosition(root, at[0] + 100, at[1], null));
        // At the root's corner the deepest view, `nested`, is returned rather than its parent.
        assertSame(nested, AndroidUtil.getViewByScreenPosition(root, at[0], at[1], null));
        // 50,50 is just past `nested`'s 50 px edge, so the hit falls to `left`.
        assertSame(left, AndroidUtil.getViewByScreenPosition(root, at[0] + 50, at[1] + 50, null));
        // A point past the root's 200 px width returns null.
        assertNull(AndroidUtil.getViewByScreenPosition(root, at[0] + 200, at[1] + 50, null));
        // The filter skips `TextView`s, so `nested` is passed over for `left`.
        assertSame(left, AndroidUtil.getViewByScreenPosition(root, at[0] + 10, at[1] + 10, view -> !(view instanceof TextView)));

        AndroidUtil.setLayoutParams(right, 30, 40);
        // Existing `FrameLayout` params are kept, so the margin survives the resize.
        assertEquals(100, ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin);
        assertEquals(40, right.getLayoutParams().height);
        View loose = new View(activity);
        // A view without params gets new ones with the given size.
        AndroidUtil.setLayoutParams(loose, 30, ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(30, loose.getLayoutParams().width);

        AndroidUtil.removeChildren(root, view -> view instanceof TextView, true);
        // Recursive removal takes `right` from the root and `nested` from `left`, leaving only
        // `left`.
        assertEquals(1, root.getChildCount());
        assertEquals(0, left.getChildCount());
    }
}
