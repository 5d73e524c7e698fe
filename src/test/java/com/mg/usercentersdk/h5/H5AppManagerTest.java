/*
 * Robolectric tests of the H5 game manager: each test starts a game page in a resumed activity's
 * WebView, calls the bridge objects the page would see, and checks the JavaScript the SDK
 * evaluates back, the loaded URL or the log. `startGame` waits until the manager holds a view with
 * a loaded URL. `callFromPage` runs an annotated bridge method on a separate thread and rethrows
 * the method's own exception. `lastScript` and `logged` read what the SDK produced. State is
 * shared through the `manager` object, `UserCenterRule` (platform init, login dialog, paid
 * purchases) and the static `UserCenterServer.paid` flag that decides whether an order is paid.
 */
package com.mg.usercentersdk.h5;

import static com.mg.usercentersdk.UserCenterRule.answerLoginDialog;
import static com.mg.usercentersdk.UserCenterRule.buyPaid;
import static com.mg.usercentersdk.UserCenterRule.idleUntil;
import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static com.mg.usercentersdk.UserCenterRule.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.UserCenterRule;
import com.mg.usercentersdk.util.UserInfoApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.UserCenterServer;

@RunWith(RobolectricTestRunner.class)
public class H5AppManagerTest {
    /**
     * Tests append a query or fragment to this address and match the result against the URL the
     * WebView last loaded.
     */
    static final String GAME_URL = "https://h5.example.com/game/index.html";
    /**
     * Log tag that `logged` searches for the manager's login and payment failure messages.
     */
    static final String TAG = "MGAndroidSDK///H5AppManager";

    @Rule
    public UserCenterRule userCenter = new UserCenterRule();

    Activity activity;
    /**
     * Helpers read this object's `h5AppWebview` field directly, so they see whichever view the
     * last start, or the uwp test's assignment, put there.
     */
    H5AppManager manager = H5AppManager.getInstance();
    // The WebView calls the page's bridge on a thread of its own.
    ExecutorService javaBridgeThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // `setup()` takes the activity through create, start and resume, so its content view
        // exists when the manager attaches the WebView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Throws `NullPointerException` while `h5AppWebview` is still null, which is why `startGame`
     * tests that field first.
     */
    WebView webView() {
        return manager.h5AppWebview.webview;
    }

    /**
     * Null until the SDK evaluates any script, so tests poll it with `idleUntil` rather than
     * reading it once.
     */
    String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    void startGame(String url) {
        H5AppManager.initH5App(activity, url);
        // The `&&` short-circuits, so `webView()` is only called once the view exists.
        idleUntil(() -> manager.h5AppWebview != null && shadowOf(webView()).getLastLoadedUrl() != null);
    }

    /** Calls a method of the object the page sees under that name, as the WebView does. */
    Object callFromPage(String name, String method, String... args) throws Throwable {
        Object bridge = shadowOf(webView()).getJavascriptInterface(name);
        // Every page argument is a `String`, so the lookup uses one `String` parameter per
        // argument; a wrong count makes `getMethod` throw `NoSuchMethodException`.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method called = bridge.getClass().getMethod(method, types);
        // WebView only exposes methods carrying `@JavascriptInterface`, so an unannotated method
        // would be unreachable from the real page.
        assertNotNull(method + " is not given to the page", called.getAnnotation(JavascriptInterface.class));
        // Needed when the bridge's class is not public, since reflection would otherwise refuse to
        // invoke even a public method on it.
        called.setAccessible(true);
        try {
            // `get()` blocks until the call finishes, so the bridge runs off the main looper, as
            // it does in a real WebView, while the test still waits for it.
            return javaBridgeThread.submit(() -> called.invoke(bridge, (Object[]) args)).get();
        } catch (ExecutionException e) {
            // Unwraps `ExecutionException` and then `InvocationTargetException`, so a test sees
            // the bridge's own exception, such as the `JSONException` in the payment test.
            throw ((InvocationTargetException) e.getCause()).getCause();
        }
    }

    boolean logged(String tag, String text) {
        // Substring match over every message logged under the tag, so a message may carry extra
        // text around `text`.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void startOpensTheGameWithItsVersionInTheActivity() throws Throwable {
        startGame(GAME_URL);

        String url = shadowOf(webView()).getLastLoadedUrl();
        // Starting adds an `mgvert` query parameter of digits to the given address.
        assertTrue(url, url.matches("https://h5\\.example\\.com/game/index\\.html\\?mgvert=\\d+"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, manager.h5AppWebview.webview.getWebviewRoot().getParent());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(shadowOf(webView()).getJavascriptInterface("MGSDK"));

        // A second start with an address that already has a query: the expected URL is
        // `...?channel=7&mgvert=<digits>`, so `mgvert` is joined with `&` instead of `?`.
        H5AppManager.initH5App(activity, GAME_URL + "?channel=7");
        idleUntil(() -> shadowOf(webView()).getLastLoadedUrl().matches(".*\\?channel=7&mgvert=\\d+"));
    }

    @Test
    public void openLoadAndDestroy() {
        // Destroying first leaves the manager uninitialised, so `open` must fail with "Please
        // init.".
        manager.destroy();
        try {
            manager.open(GAME_URL);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Please init.", e.getMessage());
        }

        initPlatform(activity);
        // Unlike `initH5App`, this startup loads the address unchanged, with no `mgvert`.
        manager.startup(activity, "appKey", GAME_URL);
        assertEquals(GAME_URL, shadowOf(webView()).getLastLoadedUrl());
        manager.load(GAME_URL + "#level2");
        assertEquals(GAME_URL + "#level2", shadowOf(webView()).getLastLoadedUrl());
        manager.open(GAME_URL + "#level3");
        assertEquals(GAME_URL + "#level3", shadowOf(webView()).getLastLoadedUrl());

        // Captured before `destroy`, because `webView()` reads the manager's field, which may no
        // longer hold this view afterwards.
        WebView webView = webView();
        ViewGroup root = manager.h5AppWebview.webview.getWebviewRoot();
        manager.destroy();
        // Destroy both detaches the root from the activity and destroys the WebView.
        assertNull(root.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void configSizesTheViewAndLoadsWithTheAppToken() {
        initPlatform(activity);
        MgSdkConfigH5 config = new MgSdkConfigH5();
        config.WidthCssPx = 640;
        config.HeightCssPx = 200;
        config.keepScreenUnLock = false;
        config.isLoadH5AfterInit = true;

        manager.startup(activity, GAME_URL, config);
        idleUntil(() -> shadowOf(webView()).getLastLoadedUrl() != null);

        // With `isLoadH5AfterInit` set, the page is loaded with the platform's app token as a
        // `token` query parameter.
        assertEquals(GAME_URL + "?token=" + MGSdkPlatform.getInstance().getAppInfo().getToken(), shadowOf(webView()).getLastLoadedUrl());
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        float density = activity.getResources().getDisplayMetrics().density;
        // Width fills the screen and height is the CSS height times density; at density 2 on an
        // 800 px screen that gives a height of 400 px and an initial scale of 800 / (640 * 2) =
        // 0.625.
        assertEquals(screenWidth, webView().getLayoutParams().width);
        assertEquals(Math.round(200 * density), webView().getLayoutParams().height);
        assertEquals(screenWidth / (640 * density), manager.h5AppWebview.initialScaleX, 0.001f);
        // `keepScreenUnLock` false leaves `FLAG_KEEP_SCREEN_ON` clear, unlike the default start.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same config, now asking for login on init success, makes startup show the login
        // dialog; answering it sends an escaped JSON result to `MgWebLoginResult`.
        config.loginShowType = MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_INIT_SUCCESS;
        manager.startup(activity, GAME_URL, config);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answerLoginDialog("Alice", "secret", null);
        idleUntil(() -> lastScript() != null);
        assertTrue(lastScript(), lastScript().startsWith("MgWebLoginResult('{\\\"result\\\":\\\"success\\\""));
    }

    @Test
    public void undeliveredPurchasesReachThePageAtStart() throws Exception {
        initPlatform(activity);
        // The purchase is made before the game starts, so the page can only learn of it at start.
        String orderKey = buyPaid(activity, "gem100", "first");

        startGame(GAME_URL);
        idleUntil(() -> lastScript() != null);

        String script = lastScript();
        assertTrue(script, script.startsWith("MgWebPaymentResult('") && script.endsWith("')"));
        // 20 is the length of `MgWebPaymentResult('`, and the last two characters are `')`;
        // escaped quotes are turned back so the argument parses as JSON.
        JSONObject result = new JSONObject(script.substring(20, script.length() - 2).replace("\\\"", "\""));
        assertEquals("success", result.getString("result"));
        assertEquals(orderKey, result.getString("orderKey"));
        assertEquals("gem100", result.getString("goodsTag"));
        assertEquals("first", result.getString("comment"));
        // An `eventType` of "0" marks this delivery of an earlier purchase.
        assertEquals("0", result.getString("eventType"));
    }

    @Test
    public void loginFromThePageSendsTheUserToThePage() throws Throwable {
        startGame(GAME_URL);

        callFromPage("MGSDK", "OpenMgLogin");
        answerLoginDialog("Alice", "secret", null);
        idleUntil(() -> lastScript() != null);

        String script = lastScript();
        assertTrue(script, script.startsWith("MgWebLoginResult('"));
        // 18 is the length of `MgWebLoginResult('`.
        JSONObject result = new JSONObject(script.substring(18, script.length() - 2).replace("\\\"", "\""));
        assertEquals("success", result.getString("result"));
        assertEquals("Alice", result.getString("account"));
        assertEquals(MGSdkPlatform.getInstance().getStore().getUserId(), result.getString("userId"));
        assertEquals(UserInfoApplication.getInstance().getUserToken(), result.getString("token"));
    }

    @Test
    public void refusedOrEmptyLoginFromThePageGivesThePageNothing() throws Throwable {
        startGame(GAME_URL);
        login(activity, "Alice", "secret");

        callFromPage("MGSDK", "OpenMgLogin");
        answerLoginDialog("Alice", "wrong", null);
        // A wrong password only logs a failure with the server's message.
        idleUntil(() -> logged(TAG, "登录失败;msg===wrong password"));

        callFromPage("MGSDK", "OpenMgLogin");
        // An empty account is rejected with its own message.
        answerLoginDialog("", "secret", null);
        idleUntil(() -> logged(TAG, "登录失败;msg===Account and password are required"));
        // Neither failed login evaluates any script in the page.
        assertNull(lastScript());
    }

    @Test
    public void paymentFromThePageIsOrderedAndAnswered() throws Throwable {
        startGame(GAME_URL);
        login(activity, "Alice", "secret");

        callFromPage("MGSDK", "OpenMgStore", "{\"goodsKey\":\"gem100\",\"callback\":\"cb1\",\"comment\":\"lv=3 &x\"}");
        // The stub server leaves this order unpaid, so the payment fails with a log entry.
        idleUntil(() -> logged(TAG, "支付失败;msg===unpaid"));
        assertEquals("gem100", MGSdkPlatform.getInstance().getPaymentGoodsInfo().getDigitalGoodsKey());
        assertEquals("cb1", MGSdkPlatform.getInstance().getPaymentGoodsInfo().getCallbackId());
        // The comment is stored form-encoded: "lv=3 &x" becomes `lv%3D3+%26x`, with the space as
        // `+`.
        assertEquals("lv%3D3+%26x", MGSdkPlatform.getInstance().getPaymentGoodsInfo().getComment());
        assertNull(lastScript());

        // Static switch on the stub server; from here orders come back paid, and the page gets the
        // goods key and callback id.
        UserCenterServer.paid = true;
        callFromPage("MGSDK", "OpenMgStore", "{\"goodsKey\":\"gem100\",\"callback\":\"cb2\",\"comment\":\"x\"}");
        idleUntil(() -> lastScript() != null);
        JSONObject result = new JSONObject(lastScript().substring(20, lastScript().length() - 2).replace("\\\"", "\""));
        assertEquals("success", result.getString("result"));
        assertEquals("gem100", result.getString("goodsKey"));
        assertEquals("cb2", result.getString("callback"));

        try {
            // Truncated JSON escapes the bridge as `JSONException`, rethrown by `callFromPage`.
            callFromPage("MGSDK", "OpenMgStore", "{\"goodsKey\":");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void fulfilmentFromThePageMarksTheAssetDelivered() throws Throwable {
        startGame(GAME_URL);
        String orderKey = buyPaid(activity, "gem100", "first");

        // The order key is passed in the `id` field.
        callFromPage("MGSDK", "ReportMgAssestFulfillment", "{\"id\":\"" + orderKey + "\"}");
        idleUntil(() -> logged("MGSdkPlatform", "Fulfillment reported: " + orderKey));

        callFromPage("MGSDK", "ReportMgAssestFulfillment", "{\"orderKey\":\"x\"}");
        // Checked without waiting, because a missing `id` is caught and logged on the bridge
        // thread instead of thrown; the message is `JSONObject`'s own.
        assertTrue(logged("H5JSCallbackProcessor", "No value for id"));
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        startGame(GAME_URL);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The root view consumes Back and asks with an "Exit Game" dialog instead of leaving.
        assertTrue(manager.h5AppWebview.webview.getWebviewRoot().dispatchKeyEvent(back));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Game", shadowOf(dialog).getTitle());
        // The negative button only dismisses the dialog; the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        manager.h5AppWebview.webview.getWebviewRoot().dispatchKeyEvent(back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // Allows every permission but turns `System.exit` into an exception, so the exit path can
        // be observed without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs queued main-looper tasks so a posted exit can run; getting past it means exit
            // was never called.
            idleUntil(() -> false);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the default in `finally`, so later tests run without the throwing manager.
            System.setSecurityManager(null);
        }
        // The activity is finished before the exit call is made.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uwpBridgeCallsTheSdkAndAnswersThePage() throws Throwable {
        List<String> calls = new ArrayList<>();
        // Builds the bridge by hand, with no game started, and registers it under "external".
        H5AppWebviewProxy proxy = new H5AppWebviewProxy(activity);
        H5JSCallbackProcessor processor = new H5JSCallbackProcessor();
        processor.addJavascriptInterface(proxy);
        processor.h5JSCallbackMgSdk = new IH5JSCallbackMgSdk() {
            @Override
            public void showLogin() {
                calls.add("login");
            }

            @Override
            public void showPayment(String goodsKey, String comment, String callbackID) {
                calls.add(goodsKey + "," + comment + "," + callbackID);
            }
        };
        // Installed so `webView()` and `lastScript()` read the proxy's view.
        manager.h5AppWebview = proxy;

        callFromPage("external", "notify", "login");
        // "advertisement" matches neither login nor a payment JSON, so nothing is recorded.
        callFromPage("external", "notify", "advertisement");
        callFromPage("external", "notify", "{\"DigitalGoodsKey\":\"gem100\",\"CallbackId\":\"cb1\",\"Comment\":\"first\"}");
        // A payment JSON calls `showPayment(goodsKey, comment, callbackId)`, so "first" comes
        // before "cb1" in the record.
        assertEquals(List.of("login", "gem100,first,cb1"), calls);

        processor.onLoginSuccess("Alice", "10001", "t\"1");
        idleUntil(() -> lastScript() != null);
        // Arguments are quoted strings, and the quote inside the token is escaped as `\"`.
        assertEquals("MG_CallBack(\"Alice\",\"10001\",\"t\\\"1\")", lastScript());
        processor.onPaymentResult("gem100", "cb1", "first", "success");
        idleUntil(() -> lastScript().startsWith("MG_PayBack"));
        assertEquals("MG_PayBack(\"gem100\",\"cb1\",\"first\",\"success\")", lastScript());
    }
}
