/*
 * Hosts one web view inside a FrameLayout root that the caller adds to its own layout. The public
 * fields are read only when open() runs, so they must be set before it. Scripts run through
 * executeJS on the UI thread. A back key reaching the root steps back in the page's history before
 * the event falls through. dispose detaches the root from its parent and destroys the view.
 */
package com.mg.usercentersdk.assi.webview;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mg.usercentersdk.util.android.AndroidUtil;

/**
 * Wraps one WebView, with JavaScript on, inside a root layout that the caller adds to its activity.
 * The size, initial scale and multi-window flag set on the fields are applied on open.
 */
public class MgWebViewProxy {
    /**
     * These take effect only at the next open() call; changing them afterwards does nothing until
     * then.
     */
    public boolean isSupportMultiWindow = false;
    public int webViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public int webViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    public float initialScaleX = 1.0f;
    public float initialScaleY = 1.0f;
    public MgWebView webview;

    Activity currentActivity;

    public MgWebViewProxy(Activity activity) {
        currentActivity = activity;
        webview = new MgWebView(activity);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
    }

    public DisplayMetrics getDisplayMetrics(Context context) {
        return AndroidUtil.getDisplayMetrics(context);
    }

    public void open() {
        WebSettings settings = webview.getSettings();
        settings.setSupportMultipleWindows(isSupportMultiWindow);
        // The scale is a percentage of the smaller factor: 0.75 and 1.5 give 75.
        webview.setInitialScale(Math.round(Math.min(initialScaleX, initialScaleY) * 100));
        // These centered params replace the full-size ones that the constructor set inside the
        // root.
        webview.setLayoutParams(new FrameLayout.LayoutParams(webViewWidth, webViewHeight, Gravity.CENTER));
    }

    public void open(String url) {
        open();
        load(url);
    }

    public void load(String url) {
        webview.loadUrl(url);
    }

    public void dispose() {
        ViewGroup root = webview.getWebviewRoot();
        // Detaches the root only when it has a parent, so dispose also works on a view that was
        // never added.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        webview.destroy();
    }

    /**
     * Runs the script in the page on the UI thread, from whichever thread calls.
     */
    public void executeJS(final String script, final ValueCallback<String> resultCallback) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(script, resultCallback);
            }
        });
    }

    public void addJavascriptInterface(Object object, String name) {
        webview.addJavascriptInterface(object, name);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Called on the back key; true when it was handled.
     */
    public boolean onGoback() {
        if (webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return false;
    }

    /**
     * An inner class so the root's key handler can call the outer proxy's onGoback.
     */
    public class MgWebView extends WebView {
        final FrameLayout root;

        MgWebView(Context context) {
            super(context);
            root = new FrameLayout(context) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Only a back key-down is checked. When onGoback steps back, the event stops
                    // here; otherwise the root dispatches it as usual.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && onGoback()) {
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // The web view fills the root until open() gives it its own size.
            root.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        public ViewGroup getWebviewRoot() {
            return root;
        }
    }
}
