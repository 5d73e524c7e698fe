/*
 * Drives MGSdkPlatform end to end under Robolectric against the server that UserCenterRule starts
 * for each test. It checks init, login, pay, asset listing and fulfillment through the store and
 * session they leave behind. Every answer arrives on the main looper from a background thread, so
 * each step waits through UserCenterRule's helpers, which idle the looper until the listener has
 * been called. The platform is a singleton, so each test calls init again to bind it to its fresh
 * activity.
 */
package com.mg.usercentersdk;

import static com.mg.usercentersdk.UserCenterRule.idleUntil;
import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static com.mg.usercentersdk.UserCenterRule.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mg.usercentersdk.platform.model.AssetsInfo;
import com.mg.usercentersdk.util.UserInfoApplication;
import com.mg.usercentersdk.util.store.MGSDKAccountStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MGSdkPlatformTest {
    @Rule
    public UserCenterRule userCenter = new UserCenterRule();

    Activity activity;
    MGSdkPlatform platform = MGSdkPlatform.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initGetsTheAppTokenFromTheManifestsServer() {
        UserCenterRule.Result result = initPlatform(activity);

        assertNull(result.failure);
        // Only the token's length is pinned: 36 characters.
        assertEquals(36, platform.getAppInfo().getToken().length());
        assertEquals(activity, platform.getActivity());
        assertNotNull(platform.getStore());
    }

    @Test
    public void initFailsWithNoServer() {
        // With the server stopped, the connect in postForm throws, and post passes the exception's
        // text, which names ConnectException, to onFailed.
        userCenter.server.stop();

        UserCenterRule.Result result = initPlatform(activity);

        assertNull(result.success);
        assertTrue(result.failure, result.failure.contains("ConnectException"));
    }

    @Test
    public void loginSavesTheAccountAndPrefillsTheNextDialog() {
        initPlatform(activity);

        assertNotNull(login(activity, "Alice", "secret").success);

        MGSDKAccountStore store = platform.getStore();
        assertEquals("Alice", store.getAccountList()[0]);
        assertEquals("secret", store.getAccountPwd("Alice"));
        assertEquals("account", store.getAccountType("Alice"));
        assertEquals(UserInfoApplication.getInstance().getUserID(), store.getUserId());
        assertEquals("Alice", UserInfoApplication.getInstance().getUserLoginName());
        assertEquals(36, UserInfoApplication.getInstance().getUserToken().length());

        // The next dialog must show the saved account and password, which it reads from the
        // store's first entry.
        platform.login(activity, new UserCenterRule.Result());
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Alice", ((EditText) form.getChildAt(0)).getText().toString());
        assertEquals("secret", ((EditText) form.getChildAt(1)).getText().toString());
    }

    @Test
    public void refusedEmptyOrCancelledLoginFails() {
        initPlatform(activity);
        login(activity, "Alice", "secret");

        // A refused answer reaches only onFailed, so saveAccount never runs and the list keeps one
        // account.
        UserCenterRule.Result refused = login(activity, "alice", "other");
        assertEquals("wrong password", refused.failure);
        assertEquals(1, platform.getStore().getAccountList().length);

        // An empty password fails inside the dialog, before any request is sent.
        assertNotNull(login(activity, "Bob", "").failure);

        UserCenterRule.Result cancelled = new UserCenterRule.Result();
        platform.login(activity, cancelled);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancel reports a failure with the fixed text "Login cancelled".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Login cancelled", cancelled.await().failure);
    }

    @Test
    public void paidAssetIsListedUntilItsFulfilmentIsReported() {
        initPlatform(activity);
        assertTrue(assets().isEmpty());
        // The comment holds a '%' sign, so the form encoding must return it unchanged as the
        // asset's comment.
        String orderKey = UserCenterRule.buyPaid(activity, "gem100", "level%3D3");

        List<AssetsInfo> assets = assets();
        assertEquals(1, assets.size());
        assertEquals(orderKey, assets.get(0).getId());
        assertEquals("level%3D3", assets.get(0).getComment());
        assertEquals("gem100", assets.get(0).getDigitalGoods().getTag());
        assertEquals("1", assets.get(0).getDigitalGoods().getCount());

        platform.ReportFulfillmentAsync(orderKey);
        // Fulfillment has no listener, so the test polls the list until the server drops the
        // asset.
        idleUntil(() -> assets().isEmpty());
        assertFalse(orderKey.isEmpty());
    }

    /**
     * Returns the first list that Assets delivers. Assets ignores failures, so a failed request
     * ends in idleUntil's ten-second timeout.
     */
    List<AssetsInfo> assets() {
        List<List<AssetsInfo>> answer = new ArrayList<>();
        platform.Assets(answer::add);
        idleUntil(() -> !answer.isEmpty());
        return answer.get(0);
    }
}
