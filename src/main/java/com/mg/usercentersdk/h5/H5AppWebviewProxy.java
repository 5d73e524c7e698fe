/*
 * Sizes the shared web view from a requested CSS-pixel size and the screen, attaches it
 * full-screen to the activity when opened, and turns the back action into the manager's exit-game
 * dialog. Sizing runs in the constructor and again whenever init is called on an existing view.
 */
package com.mg.usercentersdk.h5;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.mg.usercentersdk.assi.webview.MgWebViewProxy;

public class H5AppWebviewProxy extends MgWebViewProxy {
    Activity mActivity;

    public H5AppWebviewProxy(Activity currentActivity) {
        this(currentActivity, -1, -1);
    }

    public H5AppWebviewProxy(Activity currentActivity, int WidthCssPx, int HeightCssPx) {
        super(currentActivity);
        init(currentActivity, WidthCssPx, HeightCssPx);
        mActivity = currentActivity;
    }

    public void init(Activity currentActivity, int WidthCssPx, int HeightCssPx) {
        isSupportMultiWindow = true;
        initSizeByCssPx(currentActivity, WidthCssPx, HeightCssPx);
    }

    /**
     * A value of -1 means the full screen dimension with scale 1. Otherwise CSS pixels are
     * multiplied by density, capped at the screen size, and the ratio of screen to request becomes
     * the scale. Example: a 1080 px wide screen at density 3 with width 400 CSS px gives 1200
     * device px, a width of 1080 and scaleX 0.9. With height -1, scaleY is 1, so both initial
     * scales become 0.9.
     */
    void initSizeByCssPx(Activity context, int WidthCssPx, int HeightCssPx) {
        DisplayMetrics metrics = getDisplayMetrics(context);

        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float scaleM = 1.0f;

        if (WidthCssPx == -1) {
            webViewWidth = metrics.widthPixels;
        } else {
            float WidthDevicePx = WidthCssPx * metrics.density;
            webViewWidth = Math.min((int) WidthDevicePx, metrics.widthPixels);
            scaleX = metrics.widthPixels / WidthDevicePx;
        }

        if (HeightCssPx == -1) {
            webViewHeight = metrics.heightPixels;
        } else {
            float HeightDevicePx = HeightCssPx * metrics.density;
            webViewHeight = Math.min((int) HeightDevicePx, metrics.heightPixels);
            scaleY = metrics.heightPixels / HeightDevicePx;
        }

        // Uniform scale that fits both dimensions, never enlarging
        scaleM = scaleX < scaleY ? scaleX : scaleY;
        scaleM = scaleM > 1.0f ? 1.0f : scaleM;

        this.initialScaleY = scaleM;
        this.initialScaleX = scaleM;
    }

    @Override
    public void open() {
        super.open();
        // Attached only when the root has no parent, so repeated opens do not add the same view
        // twice, which Android rejects.
        if (webview.getWebviewRoot().getParent() == null) {
            getCurrentActivity().addContentView(webview.getWebviewRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void open(String appURL) {
        super.open(appURL);
        if (webview.getWebviewRoot().getParent() == null) {
            getCurrentActivity().addContentView(webview.getWebviewRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    @Override
    public boolean onGoback() {
        // Returning true consumes the back action, so it is not also handled elsewhere.
        H5AppManager.getInstance().showExitGameDialog(getCurrentActivity());
        return true;
    }

}
