/*
 * Tests the per-app stores: an account store for accounts and flags, and QQ and WeiXin token
 * stores. Each store is built from a context and an app id. A new instance with the same id reads
 * back what an earlier one wrote, while another id starts from defaults. Most tests build stores
 * on the application context; one uses the store the platform holds after `initPlatform`.
 */
package com.mg.usercentersdk.util;

import static com.mg.usercentersdk.UserCenterRule.initPlatform;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.UserCenterRule;
import com.mg.usercentersdk.platform.model.UserBean;
import com.mg.usercentersdk.util.store.MGQQStore;
import com.mg.usercentersdk.util.store.MGSDKAccountStore;
import com.mg.usercentersdk.util.store.MGWeiXinStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Rule
    public UserCenterRule userCenter = new UserCenterRule();

    /**
     * The application context; every store in these tests is built on it.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountsAreKeptNewestFirstWithoutCaseDuplicates() {
        MGSDKAccountStore store = new MGSDKAccountStore(context, "app1");
        // A store with no accounts returns null, not an empty array.
        assertNull(store.getAccountList());

        store.saveAccount("alice", "pw1", "account", "10001");
        store.saveAccount("Bob", "pw2", "qq", "10002");
        // "ALICE" replaces "alice" without regard to case and moves to the front, giving
        // newest-first order.
        store.saveAccount("ALICE", "pw3", null, null);
        assertArrayEquals(new String[]{"ALICE", "Bob"}, store.getAccountList());
        assertEquals("pw3", store.getAccountPwd("ALICE"));
        assertEquals("qq", store.getAccountType("Bob"));
        // Still "10002": the last save passed a null user id.
        assertEquals("10002", store.getUserId());
        // Another app id does not see these accounts.
        assertNull(new MGSDKAccountStore(context, "app2").getAccountList());

        store.ClearAccountPwd("Bob");
        // Clearing a password keeps the account and reads back as an empty string.
        assertEquals("", store.getAccountPwd("Bob"));
        store.deleteAccount("ALICE");
        assertArrayEquals(new String[]{"Bob"}, store.getAccountList());
        // A deleted account's password also reads as empty, not null.
        assertEquals("", store.getAccountPwd("ALICE"));
        store.clearAccountList();
        assertNull(store.getAccountList());
    }

    @Test
    public void flagsAndValues() {
        MGSDKAccountStore store = new MGSDKAccountStore(context, "app1");
        // The defaults are true for both flags; "0" turns the guard flag off.
        assertTrue(store.getNeedUserguard());
        store.setNeedUserguard("0");
        assertFalse(store.getNeedUserguard());
        assertTrue(store.getThirdStatus());
        store.setThirdStatus(false);
        store.setDeviceId("device-1");
        store.setThirdLoginUserId(42L);

        // A fresh instance for "app1" reads back everything set above.
        MGSDKAccountStore reopened = new MGSDKAccountStore(context, "app1");
        assertFalse(reopened.getThirdStatus());
        assertEquals("device-1", reopened.getDeviceId());
        assertEquals(42L, reopened.getThirdLoginUserId());
        // The third-login user id defaults to -1 for an app that never set it.
        assertEquals(-1L, new MGSDKAccountStore(context, "app2").getThirdLoginUserId());

        // These preferences take no app id, so they are shared by every app.
        assertNull(MGSDKAccountStore.getPreference(context, "channel"));
        MGSDKAccountStore.setPreference(context, "channel", "7");
        assertEquals("7", MGSDKAccountStore.getPreference(context, "channel"));
    }

    @Test
    public void savedAccountsAsUserBeansThroughThePlatformsStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initPlatform(activity);
        MGSDKAccountStore store = MGSdkPlatform.getInstance().getStore();
        store.saveAccount("alice", "pw1", "account", "10001");
        store.saveAccount("bob", "pw2", "account", "10002");

        List<UserBean> users = store.queryUserBean();

        assertEquals(2, users.size());
        // The query lists users newest first, so "bob", saved last, comes first.
        assertEquals("bob", users.get(0).getUsername());
        assertEquals("pw2", users.get(0).getPassword());
        assertEquals("alice", users.get(1).getUsername());
    }

    @Test
    public void qqAndWeiXinTokensArePerAppId() {
        MGQQStore qq = new MGQQStore(context, "app1");
        qq.setQQOpenId("open-1");
        qq.setExpiresTime(3600L);
        assertEquals("open-1", new MGQQStore(context, "app1").getQQOpenId());
        // Values missing for an app id read as empty strings.
        assertEquals("", new MGQQStore(context, "app2").getQQOpenId());

        MGWeiXinStore weiXin = new MGWeiXinStore(context, "app1");
        weiXin.setWeiXinAccessToken("wx-token");
        assertEquals("wx-token", new MGWeiXinStore(context, "app1").getWeiXinAccessToken());
        assertEquals("", new MGWeiXinStore(context, "app2").getWeiXinAccessToken());
        // Writing the WeiXin token leaves the QQ open id in place.
        assertEquals("open-1", qq.getQQOpenId());

        qq.clear(context);
        weiXin.clear(context);
        assertEquals("", qq.getQQOpenId());
        // Clearing resets strings to "" and the expiry to 0.
        assertEquals(0L, qq.getExpiresTime());
        assertEquals("", weiXin.getWeiXinAccessToken());
    }
}
