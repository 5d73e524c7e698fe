/*
 * Wires an H5 game page into the SDK: it builds one web view, attaches a JavaScript bridge to it,
 * and turns the page's login and payment requests into platform login and pay calls whose results
 * go back to the page. A caller either uses initH5App, which initialises the platform first and
 * then calls startup, or calls startup directly. Startup stores the URL, init builds the UI
 * manager, web view and bridge, and initMgSdk decides when the page loads and when login appears.
 * All state lives on the single eager instance, and a repeated init first disposes the previous
 * web view.
 */
package com.mg.usercentersdk.h5;

import android.app.Activity;
import android.util.Log;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.listener.MGAssetsListener;
import com.mg.usercentersdk.listener.MGInitListener;
import com.mg.usercentersdk.listener.MGLoginListener;
import com.mg.usercentersdk.listener.MGPayListener;
import com.mg.usercentersdk.platform.model.AssetsInfo;
import com.mg.usercentersdk.util.UserInfoApplication;
import com.mg.usercentersdk.util.android.AndroidUtil;

import java.util.ArrayList;

public class H5AppManager implements IH5JSCallbackMgSdk{

    /**
     * Set by init and read by initMgSdk and the login callbacks, so those must not run before
     * init.
     */
    MgSdkConfigH5 configH5;
    public Activity mActivity;
    public H5UIManager uiManager;

    /**
     * Must hold the page URL before init runs, because initMgSdk appends the token to it when
     * loading is deferred.
     */
    String appURL = "";
    H5AppWebviewProxy h5AppWebview;
    /**
     * Created when the class loads; static paths such as initH5App and the exit dialog reach state
     * only through this object.
     */
    static H5AppManager _instance = new H5AppManager();

    String TAG = "MGAndroidSDK///H5AppManager";

    /**
     * Recreated with each new web view in initWebview, so it always targets the current page.
     */
    H5JSCallbackProcessor h5JSCallbackProcessor;
    LoginShowSignal loginShowSignal;

    public void startup(Activity mainActivity,String AppKey,String APPURL){
        startup(mainActivity,APPURL,new MgSdkConfigH5());
        this.mActivity=mainActivity;
    }

    public void startup(Activity mainActivity,String APPURL,MgSdkConfigH5 config){
        // Stored first because init, via initMgSdk, may read it to build the deferred URL that
        // carries the token.
        this.appURL = APPURL;
        H5AppManager.getInstance().init(mainActivity,config);
        // When loading is deferred, initMgSdk opens the page instead, with the token appended.
        if(!config.isLoadH5AfterInit){
            H5AppManager.getInstance().getH5AppWebview().open(APPURL);
        }
    }

    public void open(String APPURL){
        // Works only after init has created the web view; unlike getH5AppWebview, it throws rather
        // than creating one lazily.
        if(h5AppWebview==null)throw new RuntimeException("Please init.");
        H5AppManager.getInstance().getH5AppWebview().open(APPURL);
    }

    public void init(Activity currentActivity, MgSdkConfigH5 mgSdkConfig) {
        this.mActivity=currentActivity;
        // A repeated init tears down the previous web view and UI manager, so initWebview below
        // builds a new view and bridge.
        if (h5AppWebview != null) {
            destroy();
        }
        this.uiManager = new H5UIManager();
        this.configH5 = mgSdkConfig;

        // Order matters here: the web view must exist before initMgSdk, which may open the page in
        // it.
        configActivity(currentActivity, configH5);
        initWebview(currentActivity, configH5);

        initMgSdk(currentActivity);
    }

    public static void initH5App(Activity mainActivity,String url) {

        MGSdkPlatform.getInstance().init(mainActivity, new MGInitListener() {
            @Override
            public void onSuccess(String msg) {
                // A timestamp parameter gives each start a distinct URL: "game.html" becomes
                // "game.html?mgvert=<millis>", and "game.html?a=1" becomes
                // "game.html?a=1&mgvert=<millis>".
                long mgvert=System.currentTimeMillis();
                String versionedUrl;
                if(url.contains("?")){
                    versionedUrl=url+"&mgvert="+mgvert;
                }else{
                    versionedUrl=url+"?mgvert="+mgvert;
                }
                MgSdkConfigH5 config = new MgSdkConfigH5();
                H5AppManager.getInstance().startup(mainActivity, versionedUrl, config);
                // After startup, each asset the platform returns is sent to the page through the
                // seven-argument payment callback, with result "success" and event type "0".
                MGSdkPlatform.getInstance().Assets(new MGAssetsListener() {
                    @Override
                    public void onSuccess(ArrayList<AssetsInfo> assetsInfoList) {

                        for (AssetsInfo assetsInfo : assetsInfoList) {
                            String orderKey = assetsInfo.getId();
                            String goodTag = assetsInfo.getDigitalGoods().getTag();
                            String count = assetsInfo.getDigitalGoods().getCount();
                            String comment = assetsInfo.getComment();
                            String goodsName = assetsInfo.getDigitalGoods().getName();
                            _instance.h5JSCallbackProcessor.onPaymentResult("success",orderKey,goodTag,count,comment,goodsName,"0");
                        }
                    }

                });
            }
            @Override
            public void onFailed(String msg) {
                // On failure the message is only logged; startup is never called, so no web view
                // is created.
                Log.d("H5初始化", "初始化失败;msg===" + msg);
            }
        });
    }

    public void load(String url) {
        h5AppWebview.load(url);
    }


    public void destroy() {
        // Nothing is released unless a web view exists; the UI manager and login signal are
        // cleared only inside this branch.
        if (h5AppWebview != null) {
            h5AppWebview.dispose();
            h5AppWebview = null;
            if (uiManager != null) {
                uiManager.dispose();
                uiManager = null;
            } else {
                Log.i("H5AppManager", "uiManager is null in dispose");
            }
            loginShowSignal = null;
        }
    }

    public H5AppWebviewProxy getH5AppWebview() {
        // Lazily builds a full-screen view (-1, -1) on mActivity when none exists, for example
        // after destroy.
        if (h5AppWebview == null) {
            initWebview(mActivity, -1, -1);
        }
        return h5AppWebview;
    }

    public static H5AppManager getInstance() {
        return _instance;
    }

    void initWebview(Activity currentActivity, MgSdkConfigH5 configH5) {
        initWebview(currentActivity, configH5.WidthCssPx, configH5.HeightCssPx);
    }

    void initWebview(Activity currentActivity, int WidthCssPx, int HeightCssPx) {
        // The first call creates the view and a new H5-type processor, which registers the bridge
        // and routes page requests back to this manager. Later calls only resize the existing
        // view.
        if (h5AppWebview == null) {
            h5AppWebview = new H5AppWebviewProxy(currentActivity, WidthCssPx, HeightCssPx);
            h5JSCallbackProcessor = new H5JSCallbackProcessor(H5JSCallbackProcessor.JS_INTERFACE_TYPE_H5);
            h5JSCallbackProcessor.addJavascriptInterface(h5AppWebview);
            h5JSCallbackProcessor.h5JSCallbackMgSdk = this;

        } else {
            h5AppWebview.init(currentActivity, WidthCssPx, HeightCssPx);
        }
    }

    void initMgSdk(final Activity currentActivity) {
        // A fresh signal per init, so flags from a previous page do not carry over.
        loginShowSignal = new LoginShowSignal();
        if (configH5.isLoadH5AfterInit) {
            String token=MGSdkPlatform.getInstance().getAppInfo().getToken();
            // The token is appended with "&" when a "?" appears after the first character, and
            // with "?" otherwise: "game.html" becomes "game.html?token=T", and "game.html?v=2"
            // becomes "game.html?v=2&token=T".
            String appURLFinal = (appURL.lastIndexOf("?") > 0)? appURL + "&token="+token : appURL + "?token="+token ;
            // Opening the page is posted to the activity's UI thread.
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    H5AppManager.getInstance().getH5AppWebview().open(appURLFinal);
                }
            });
        }

        // JS-callback mode only records that the SDK is ready, so login appears once the page's
        // request flag is also set. Init-success mode opens login immediately.
        if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
            loginShowSignal.setIsSdkInited(true);
        } else if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_INIT_SUCCESS) {
            loginShowSignal.showLogin();
        }
    }


    void configActivity(Activity activity, MgSdkConfigH5 configH5) {
        AndroidUtil.setKeepUnLockScreen(activity, configH5.keepScreenUnLock);
    }

    @Override
    public void showLogin() {
        // Acts only in JS-callback mode; in init-success mode a page request to log in is ignored
        // here.
        if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
            MGSdkPlatform.getInstance().login(mActivity, new MGLoginListener() {
                @Override
                public void onSuccess(String msg) {
                    Log.d(TAG, "登录成功;msg===" + msg);
                    // After success, user data is read from the shared user store, not from the
                    // callback message.
                    String userLoginName = UserInfoApplication.getInstance().getUserLoginName();
                    String userID = UserInfoApplication.getInstance().getUserID();
                    String userToken=UserInfoApplication.getInstance().getUserToken();
                    if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
                        h5JSCallbackProcessor.onLoginSuccess(userLoginName, userID,userToken);
                    }
                }

                @Override
                public void onFailed(String msg) {
                    Log.d(TAG, "登录失败;msg===" + msg);
                }
            });
        }
    }


    @Override
    public void showPayment(String goodskey, String comment, String callbackID) {
        // When the request came through the H5 bridge, the comment passed here is already
        // URL-encoded.
        MGSdkPlatform.getInstance().pay(mActivity, goodskey, comment,callbackID, new MGPayListener() {
            @Override
            public void onSuccess(String msg) {
                Log.d(TAG, "支付成功;msg===" + msg);
                // Result values are read back from the platform's current payment goods info
                // rather than from this method's arguments. Failures are only logged, so the page
                // gets no callback.
                String Goodskey = MGSdkPlatform.getInstance().getPaymentGoodsInfo().getDigitalGoodsKey();
                String CallbackId = MGSdkPlatform.getInstance().getPaymentGoodsInfo().getCallbackId();
                String CommentData = MGSdkPlatform.getInstance().getPaymentGoodsInfo().getComment();
                h5JSCallbackProcessor.onPaymentResult(Goodskey, CallbackId, CommentData, "success");
            }
            @Override
            public void onFailed(String msg) {
                Log.d(TAG, "支付失败;msg===" + msg);
            }
        });
    }

    public boolean showExitGameDialog(Activity mActivity) {
        // Returns false when no UI manager exists, that is before init or after destroy, which
        // tells the back handler that no dialog was shown.
        if (uiManager == null) {
            return false;
        }else {
            return uiManager.showExitGameDialog(mActivity);
        }
    }

    Activity getCurrentActivity(){
        return this.mActivity;
    }


    /**
     * A two-flag latch: login opens when the second flag becomes true, whichever order the flags
     * arrive in. Setting either flag again while the other is true opens login again.
     */
    class LoginShowSignal{
        boolean isJsLoginCallbackCalled;
        boolean isSdkInited;
        public LoginShowSignal(){
            isJsLoginCallbackCalled=false;
            isSdkInited=false;
        }
        public void setIsJsLoginCallbackCalled(boolean value){
            isJsLoginCallbackCalled=value;
            // Calls this inner class's showLogin, not the manager's, so the manager's
            // login-show-type check is bypassed.
            if(isSdkInited)showLogin();

        }
        public void setIsSdkInited(boolean value){
            isSdkInited=value;
            if(isJsLoginCallbackCalled)showLogin();
        }

        public void showLogin(){
            MGSdkPlatform.getInstance().login(mActivity, new MGLoginListener() {
                @Override
                public void onSuccess(String msg) {
                    Log.d(TAG, "登录成功;msg===" + msg);
                    String userLoginName = UserInfoApplication.getInstance().getUserLoginName();
                    String userID = UserInfoApplication.getInstance().getUserID();
                    String userToken=UserInfoApplication.getInstance().getUserToken();
                    // Forwards the result in both show types, unlike the manager's showLogin.
                    if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK || configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_INIT_SUCCESS) {
                        h5JSCallbackProcessor.onLoginSuccess(userLoginName, userID,userToken);
                    }
                }

                @Override
                public void onFailed(String msg) {
                    Log.d(TAG, "登录失败;msg===" + msg);
                }
            });
        }
    };
}
