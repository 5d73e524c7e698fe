/*
 * Static helpers for an Android app: screen size and density conversion, orientation and
 * keep-screen-on control, dialogs and toasts, locale and device queries, storage checks,
 * certificate fingerprint matching, and view-tree searches. Three helpers, exitApp, showToast and
 * getString, get the current activity from the platform singleton. They do nothing, or return an
 * empty string, while that activity is null. The view helpers recurse through ViewGroup children:
 * findChildren gathers matches into one list that removeChildren then detaches, and
 * getViewByScreenPosition tries children topmost first to find the deepest view under a screen
 * point. The only mutable state shared across calls is the reused toast.
 */
package com.mg.usercentersdk.util.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.mg.usercentersdk.MGSdkPlatform;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AndroidUtil
{
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm.heightPixels;
    }

    /**
     * Fills a new DisplayMetrics on each call from the window manager's default display, so
     * callers may keep or change the result without affecting others.
     */
    public static DisplayMetrics getDisplayMetrics(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel for non-negative input: at density
     * 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
     */
    public int dp2px(Context context, float dipValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Inverse of dp2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5, truncated
     * to 10 dp.
     */
    public static int px2dp(Context context, float pxs)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxs / scale + 0.5f);
    }
    /**
     * Compares only the language code of the JVM default locale, so every zh locale counts
     * whatever its country or script.
     */
    public static boolean isLanguageChinese()
    {
        return "zh".equals(java.util.Locale.getDefault().getLanguage());
    }

    /**
     * FLAG_KEEP_SCREEN_ON acts on this activity's window only, so it must be cleared with keep set
     * to false on the same activity.
     */
    public static void setKeepUnLockScreen(Activity context,boolean keep)
    {
        if(keep)
        {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isLandscape(Activity activity)
    {
        int orientation = activity.getResources().getConfiguration().orientation;

        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * Requests a new orientation only when the current one differs from the wanted one, so a call
     * in the wanted orientation changes nothing. Any orientation that is not landscape, such as
     * undefined, is treated as portrait.
     */
    public static void setScreenDir(Activity activity,boolean landscape)
    {
        int orientation = activity.getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {//横屏状态
            if(landscape == false)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else
        {//竖屏状态
            if(landscape == true)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }


    /**
     * The buttons are labelled OK and Cancel whatever the locale. The dialog is already shown when
     * it is returned, so the caller can dismiss it later.
     */
    public static AlertDialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveButtonRunnable, DialogInterface.OnClickListener negativeButtonRunnable)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",positiveButtonRunnable);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",negativeButtonRunnable);
        alertDialog.show();
        return  alertDialog;
    }

    /**
     * Ends the app by finishing and removing each task that getAppTasks lists for it, rather than
     * killing the process. Does nothing when no activity is current.
     */
    public static void exitApp()
    {
        Activity activity = MGSdkPlatform.getInstance().getActivity();

        if(activity == null)
        {
            return;
        }

        ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();

        for (ActivityManager.AppTask appTask : appTaskList)
        {
            appTask.finishAndRemoveTask();
        }

    }
    /**
     * Builds a browser-style string from the Android release, manufacturer and build ID. For
     * example, release 13, manufacturer X and ID Y give Mozilla/5.0 (Linux; Android 13; X
     * Build/Y).
     */
    public static String getRequesUserAgent()
    {
        String userAgent = String.format("%s/%s (Linux; Android %s; %s Build/%s)", "Mozilla", "5.0", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.ID);
        return userAgent;
    }


    /**
     * Derives a UUID from build properties. The high 64 bits are the String hash of a
     * concatenation of board, brand, the ABIs and other Build fields, and the low 64 bits are the
     * hash of Build.SERIAL. Both hashes are ints widened to long, so each half varies over only 32
     * bits and is sign-extended when negative. If any step throws, the low half falls back to a
     * fixed constant.
     */
    public static String getSerial(){
        String serial = "35";
        try
        {
            serial = serial + Build.BOARD + Build.BRAND;

            int abilength = Build.SUPPORTED_ABIS.length;
            for(int i = 0;i < abilength;i++)
            {
                serial = serial + Build.SUPPORTED_ABIS[i];
            }

            if(Build.SUPPORTED_ABIS.length > 0)
            {
                serial = serial + Build.SUPPORTED_ABIS[0];
            }
            serial = serial + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS + Build.TYPE + Build.USER;

            String buildSerial = Build.SERIAL;

            UUID uuid = new UUID(serial.hashCode(), buildSerial.hashCode());

            return uuid.toString();
        }
        catch(Exception e)
        {
            UUID uuid = new UUID(serial.hashCode(), -905839116);

            return uuid.toString();
        }
    }
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount and every other state return false.
     */
    public static boolean isExistSDCard() {
//获取外部SD卡的状态
        String sdStatus = Environment.getExternalStorageState();
//判断SD卡状态
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {//SD不存在或被锁，或未被装载
            return false;
        }
    }
    /**
     * Reads FLAG_DEBUGGABLE from the app's own package info, which says whether the build is
     * marked debuggable, not whether a debugger is attached.
     */
    public static boolean isDebugMode(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Turns nanoseconds since boot, deep sleep included, into milliseconds and truncates the
     * result: 5,123,999,999 ns gives 5123 ms.
     */
    public static long getSystemBootElapsedMillis()
    {
        return (long) (SystemClock.elapsedRealtimeNanos() * 0.000001);
    }
    /**
     * Language code of the JVM default locale, such as en or zh.
     */
    public static String getLanguage()
    {
        Locale locale = Locale.getDefault();

        return locale.getLanguage();
    }

    /**
     * Country code of the JVM default locale, such as CN or US; empty when the locale has no
     * country.
     */
    public static String getRegion()
    {
        Locale locale = Locale.getDefault();

        String region = locale.getCountry();

        return region;
    }

    /**
     * Tests the country, not the language, of the resources' configuration locale: any locale with
     * country CN returns true whatever its language, and any other country returns false.
     */
    public static boolean isZh(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Pins one certificate. It re-parses the X.509 bytes that saveState stores under its bundle
     * key, hashes the DER encoding with SHA-256 and compares the digest with the fixed 32-byte
     * fingerprint. Missing certificate bytes, or any parse or digest failure, return false.
     */
    public static boolean checkMySSLCNCert(SslCertificate sslCertificate)
    {
        //3C DB 2C D5 73 91 E1 E4 3D 69 75 9D 7B 62 A9 47 E2 3A 93 46 37 AC 8C 4A 94 40 86 C8 D3 22 E9 0C: SHA256
        byte[] shaBytes256 = new byte[]{(byte)0x3C,(byte)0xDB,(byte)0x2C,(byte)0xD5,(byte)0x73,
                (byte)0x91,(byte)0xE1,(byte)0xE4,(byte)0x3D,(byte)0x69,(byte)0x75,(byte)0x9D,(byte)0x7B,(byte)0x62,(byte)0xA9,(byte)0x47,
                (byte)0xE2,(byte)0x3A,(byte)0x93,(byte)0x46,(byte)0x37,(byte)0xAC,(byte)0x8C,(byte)0x4A,(byte)0x94,(byte)0x40,(byte)0x86,(byte)0xC8,(byte)0xD3,(byte)0x22,(byte)0xE9,(byte)0x0C};
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) {
            return false;
        } else {
            try {
                Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
                byte[] shaBytes = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
                // Arrays.equals compares content byte by byte, so any other certificate, including
                // a reissued one for the same host, gives a different digest and fails.
                if(Arrays.equals(shaBytes,shaBytes256)){
                    return true;
                }else{
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }





    /**
     * True only on the main thread; a thread without a Looper gets null from myLooper and so
     * returns false.
     */
    public static boolean isInUIThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A single Toast is reused so that a new message replaces the visible text instead of queuing
     * another toast. It is made on the application's context, so it keeps no activity alive.
     */
    private static Toast toast = null;

    /**
     * The first call creates the toast; later calls only replace its text and show it again. Toast
     * creation needs a thread with a Looper, so call this from the UI thread.
     */
    public static void showToast(String message)
    {
        Activity activity = MGSdkPlatform.getInstance().getActivity();

        if(activity == null)
        {
            return;
        }

        if(toast == null)
        {
            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else
        {
            toast.setText(message);
        }

        toast.show();
    }



    /**
     * Matches are collected first so that removal does not shift the indices while iterating.
     * Each match is removed from its own parent, so matches found deeper go too.
     */
    public static void removeChildren(ViewGroup viewGroup, IPredicate<View> predicate, boolean allDescendant)
    {
        ArrayList<View> viewArrayList = findChildren(viewGroup, predicate, allDescendant);

        int count = viewArrayList.size();
        // A match nested inside an earlier removed match is still detached from its own parent,
        // which stays a ViewGroup.
        for(int i = 0; i < count; i ++)
        {
            View view = viewArrayList.get(i);
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The starting group itself is never tested. Each group's own matching children are added
     * before those of its sub-groups. The cast to T is unchecked, so a wrongly chosen T fails only
     * when elements are read.
     */
    public static <T extends View> ArrayList<T> findChildren(ViewGroup viewGroup, IPredicate<View> predicate, boolean allDescendant)
    {
        ArrayList<T> findedChildren = new ArrayList<>();

        findChildrenInternal(viewGroup, predicate, allDescendant, findedChildren);

        return findedChildren;
    }

    /**
     * Recursion depth follows the nesting of the view tree. A matching group is still searched, so
     * both it and its matching descendants can be collected.
     */
    static <T extends View> void findChildrenInternal(ViewGroup viewGroup, IPredicate<View> predicate, boolean allDescendant, ArrayList<T> findedChildren)
    {
        int childrenCount = viewGroup.getChildCount();

        for(int i = 0; i < childrenCount; i ++)
        {
            View child = viewGroup.getChildAt(i);

            if(predicate.test(child))
            {
                findedChildren.add((T)child);
            }
        }

        if(allDescendant)
        {
            for(int i = 0; i < childrenCount; i++)
            {
                View child = viewGroup.getChildAt(i);

                if(child instanceof ViewGroup)
                {
                    findChildrenInternal((ViewGroup) child, predicate, true, findedChildren);
                }
            }
        }
    }

    /**
     * Reuses the existing params so subclass fields such as margins are kept, and creates plain
     * ViewGroup.LayoutParams only when none are set. Calling setLayoutParams again makes the view
     * lay out with the new size.
     */
    public static void setLayoutParams(View view, int width, int height)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if(layoutParams == null)
        {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        }
        else
        {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Formats a string resource with args through the current activity. The empty string returned
     * when no activity is current cannot be told apart from an empty resource.
     */
    public static String getString(int resId, Object... args)
    {
        Activity activity = MGSdkPlatform.getInstance().getActivity();

        if(activity == null)
        {
            return "";
        }

        return activity.getString(resId, args);
    }


    /**
     * Bytes per mebibyte, used to turn free bytes into MB.
     */
    static final  double MB = 1024.0*1024;
    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Free space available to the app on primary external storage, in whole MB and truncated. For
     * example, 3,000 blocks of 4,096 bytes are 12,288,000 bytes, about 11.72 MB, returned as 11.
     * Returns 0 when the storage is not mounted.
     */
    public static int freeSpaceOnSd()
    {
        if(!isExternalStorageAvailable())
        {
            return 0;
        }
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        double sdFreeMB = ((double) sf.getAvailableBlocksLong() * sf.getBlockSizeLong()) / MB;
        return (int) sdFreeMB;
    }


    /**
     * Finds the deepest view whose on-screen rectangle contains the screen point (x, y) and that
     * passes the optional predicate. Children are tried from last to first, so where siblings
     * overlap the one drawn on top wins. A view that fails the predicate ends the search of its
     * whole subtree, even if a child would pass.
     */
    public static View getViewByScreenPosition(View currentTouchView, int x, int y, IPredicate<View> predicate)
    {
        if(predicate != null && predicate.test(currentTouchView) == false)
        {
            return null;
        }

        if(currentTouchView == null)
        {
            return null;
        }

        int[] location = new int[2];
        currentTouchView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];

        int right = left + currentTouchView.getWidth();
        int bottom = top + currentTouchView.getHeight();

        if(currentTouchView instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) currentTouchView;
            int childCount = viewGroup.getChildCount();
            if(childCount > 0)
            {
                for(int i = childCount-1; i >= 0 ; i--)
                {
                    final View childView = viewGroup.getChildAt(i);
                    View subView = getViewByScreenPosition(childView, x, y, predicate);
                    if(subView != null)
                    {
                        return subView;
                    }
                }
            }

            // Left and top edges are inside, right and bottom outside, so a point on the line
            // where two views touch belongs to one. A group is returned only when none of its
            // descendants matched.
            if(left <= x && top <= y && right > x && bottom > y)
            {
                return currentTouchView;
            }
            else
            {
                return null;
            }
        }
        else
        {
            if(left <= x && top <= y && right > x && bottom > y)
            {
                return currentTouchView;
            }
            else
            {
                return null;
            }
        }


    }


}
