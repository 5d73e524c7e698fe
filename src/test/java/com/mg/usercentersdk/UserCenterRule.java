package com.mg.usercentersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mg.usercentersdk.listener.MGInitListener;
import com.mg.usercentersdk.listener.MGLoginListener;
import com.mg.usercentersdk.listener.MGPayListener;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.UserCenterServer;

/**
 * Runs the user-center stand-in at the manifest's address for each test, and lets a test wait
 * while the platform's answers come back to the UI thread.
 */
public class UserCenterRule extends ExternalResource {
    public UserCenterServer server;

    @Override
    protected void before() throws Exception {
        server = new UserCenterServer(18765);
    }

    @Override
    protected void after() {
        server.stop();
        UserCenterServer.paid = false;
    }

    /** Runs the UI thread's queued work until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    public static Result initPlatform(Activity activity) {
        Result result = new Result();
        MGSdkPlatform.getInstance().init(activity, result);
        return result.await();
    }

    /** Answers the login dialog that is showing, and waits for its result when one is given. */
    public static void answerLoginDialog(String account, String password, Result result) {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(account);
        ((EditText) form.getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        if (result != null) {
            result.await();
        }
    }

    public static Result login(Activity activity, String account, String password) {
        Result result = new Result();
        MGSdkPlatform.getInstance().login(activity, result);
        answerLoginDialog(account, password, result);
        return result;
    }

    /** With billing switched to paid, Alice buys the goods; gives the order key. */
    public static String buyPaid(Activity activity, String goodsKey, String comment) {
        UserCenterServer.paid = true;
        login(activity, "Alice", "secret");
        Result paid = new Result();
        MGSdkPlatform.getInstance().pay(activity, goodsKey, comment, "cb1", paid);
        return paid.await().success;
    }

    /** What a listener was told. */
    public static class Result implements MGInitListener, MGLoginListener, MGPayListener {
        public String success;
        public String failure;

        @Override
        public void onSuccess(String msg) {
            success = msg;
        }

        @Override
        public void onFailed(String msg) {
            failure = msg;
        }

        public Result await() {
            idleUntil(() -> success != null || failure != null);
            return this;
        }
    }
}
