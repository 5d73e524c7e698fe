/*
 * Connects a host app to a user-center server. init reads the app id and the server's base address
 * from manifest meta-data, opens the account store and fetches an app token. login, pay, the asset
 * list and fulfillment each post a form to a path under that address. Every request goes through
 * post, which runs postForm on a new thread and hands the parsed JSON answer back on the UI thread
 * of the activity given to init. init must run first, because mActivity, mAppId, mServerUrl and
 * mStore are set only there.
 */
package com.mg.usercentersdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mg.usercentersdk.listener.MGAssetsListener;
import com.mg.usercentersdk.listener.MGInitListener;
import com.mg.usercentersdk.listener.MGLoginListener;
import com.mg.usercentersdk.listener.MGPayListener;
import com.mg.usercentersdk.platform.model.AppInfo;
import com.mg.usercentersdk.platform.model.AssetsInfo;
import com.mg.usercentersdk.platform.model.PaymentGoodsInfo;
import com.mg.usercentersdk.util.UserInfoApplication;
import com.mg.usercentersdk.util.store.MGSDKAccountStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The SDK's entry point: it talks to the user-center server off the UI thread and calls its
 * listeners on the UI thread. The app id and the server's address come from the host app's
 * manifest meta-data.
 */
public class MGSdkPlatform {
    /**
     * Meta-data keys that init reads as strings; Bundle.getString gives null for a missing key.
     */
    private static final String META_APP_ID = "MG_APP_ID";
    private static final String META_SERVER_URL = "MG_SERVER_URL";
    private static final String TAG = "MGSdkPlatform";

    /**
     * Eager singleton: every field below lives for the process, and each init call overwrites it.
     */
    private static final MGSdkPlatform instance = new MGSdkPlatform();

    /**
     * Set by init; post uses this activity to deliver answers, even for calls that pass their own
     * activity.
     */
    private Activity mActivity;
    private MGSDKAccountStore mStore;
    private String mAppId;
    private String mServerUrl;
    /**
     * Set only when init's request succeeds; null before that.
     */
    private AppInfo mAppInfo;
    /**
     * Set at the start of each pay call, before the server answers, and kept even if that call
     * fails.
     */
    private PaymentGoodsInfo mPaymentGoodsInfo;

    public static MGSdkPlatform getInstance() {
        return instance;
    }

    public void init(Activity activity, final MGInitListener listener) {
        mActivity = activity;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            mAppId = metaData.getString(META_APP_ID);
            mServerUrl = metaData.getString(META_SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onFailed(e.toString());
            return;
        }
        // The store is opened before the request, so it exists even when init's server call fails.
        mStore = new MGSDKAccountStore(activity, mAppId);
        post("init", new String[]{"appId", mAppId}, new ServerCallback() {
            @Override
            public void onAnswer(JSONObject answer) {
                // optString gives an empty string when the answer has no token.
                mAppInfo = new AppInfo(answer.optString("token"));
                listener.onSuccess(answer.optString("msg"));
            }

            @Override
            public void onFailed(String msg) {
                listener.onFailed(msg);
            }
        });
    }

    /**
     * Shows the login dialog on the UI thread, prefilled with the most recent account.
     */
    public void login(final Activity activity, final MGLoginListener listener) {
        // The dialog must be built on the UI thread; runOnUiThread runs the task at once when the
        // caller is already on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoginDialog(activity, listener);
            }
        });
    }

    private void showLoginDialog(Activity activity, final MGLoginListener listener) {
        final EditText account = new EditText(activity);
        account.setHint("Account");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Prefills the form with the store's first account and that account's saved password.
        String[] accounts = mStore.getAccountList();
        if (accounts != null) {
            account.setText(accounts[0]);
            password.setText(mStore.getAccountPwd(accounts[0]));
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(account);
        form.addView(password);

        // Not cancelable, so back or a touch outside the dialog does not close it without the
        // listener hearing.
        new AlertDialog.Builder(activity)
                .setTitle("Login")
                .setView(form)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is trimmed; an empty name or password fails here, before
                        // any request is sent.
                        final String name = account.getText().toString().trim();
                        final String pwd = password.getText().toString();
                        if (name.length() == 0 || pwd.length() == 0) {
                            listener.onFailed("Account and password are required");
                            return;
                        }
                        post("login", new String[]{"appId", mAppId, "account", name, "password", pwd}, new ServerCallback() {
                            @Override
                            public void onAnswer(JSONObject answer) {
                                // Runs only on an accepted login. The store and the session are
                                // updated before the listener is called, so the listener already
                                // sees the new user.
                                String userId = answer.optString("userId");
                                mStore.saveAccount(name, pwd, "account", userId);
                                UserInfoApplication.getInstance().setUserInfo(name, userId, answer.optString("token"));
                                listener.onSuccess(answer.optString("msg"));
                            }

                            @Override
                            public void onFailed(String msg) {
                                listener.onFailed(msg);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFailed("Login cancelled");
                    }
                })
                .show();
    }

    /**
     * Orders the goods for the logged-in user; onSuccess gets the order key once it is paid.
     */
    public void pay(Activity activity, String goodsKey, String comment, String callbackId, final MGPayListener listener) {
        mPaymentGoodsInfo = new PaymentGoodsInfo(goodsKey, callbackId, comment);
        // The user id comes from the store, which the last successful login filled; onSuccess
        // receives the order key.
        post("pay", new String[]{"appId", mAppId, "userId", mStore.getUserId(), "goodsKey", goodsKey, "comment", comment, "callbackId", callbackId}, new ServerCallback() {
            @Override
            public void onAnswer(JSONObject answer) {
                listener.onSuccess(answer.optString("orderKey"));
            }

            @Override
            public void onFailed(String msg) {
                listener.onFailed(msg);
            }
        });
    }

    /**
     * Lists the purchased assets of the last logged-in user that are not yet delivered.
     */
    public void Assets(final MGAssetsListener listener) {
        post("assets", new String[]{"appId", mAppId, "userId", mStore.getUserId()}, new ServerCallback() {
            @Override
            public void onAnswer(JSONObject answer) {
                ArrayList<AssetsInfo> assetsInfoList = new ArrayList<>();
                // With no assets array, optJSONArray gives null, the loop is skipped and the
                // listener gets an empty list.
                JSONArray assets = answer.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    assetsInfoList.add(new AssetsInfo(asset.optString("id"), asset.optString("comment"),
                            new AssetsInfo.DigitalGoods(asset.optString("tag"), asset.optString("count"), asset.optString("name"))));
                }
                listener.onSuccess(assetsInfoList);
            }

            // Here the listener is never called, so a caller waiting for a list gets nothing on
            // failure.
            @Override
            public void onFailed(String msg) {
                // post has logged it; the game gets its assets at the next start
            }
        });
    }

    /**
     * Tells the server that the asset reached the game, so it is no longer listed.
     */
    public void ReportFulfillmentAsync(final String id) {
        post("fulfill", new String[]{"appId", mAppId, "userId", mStore.getUserId(), "id", id}, new ServerCallback() {
            @Override
            public void onAnswer(JSONObject answer) {
                Log.d(TAG, "Fulfillment reported: " + id);
            }

            @Override
            public void onFailed(String msg) {
                Log.e(TAG, "Fulfillment of " + id + " failed: " + msg);
            }
        });
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public PaymentGoodsInfo getPaymentGoodsInfo() {
        return mPaymentGoodsInfo;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public MGSDKAccountStore getStore() {
        return mStore;
    }

    /**
     * What post calls back on the UI thread: the answer when its code is 0, otherwise the error
     * text.
     */
    private interface ServerCallback {
        void onAnswer(JSONObject answer);

        void onFailed(String msg);
    }

    /**
     * Posts the form (name, value, ...) off the UI thread. An answer whose code is 0 goes to onAnswer,
     * any other answer or error to onFailed, both on the UI thread.
     */
    private void post(final String path, final String[] form, final ServerCallback callback) {
        // The activity is captured at call time, so a later init that swaps mActivity does not
        // redirect this answer.
        final Activity activity = mActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                String failure;
                try {
                    answer = postForm(path, form);
                    // A missing code counts as -1, which is a failure. For example, {"code":0}
                    // goes to onAnswer, and {"code":3,"msg":"wrong password"} goes to onFailed
                    // with "wrong password".
                    failure = answer.optInt("code", -1) == 0 ? null : answer.optString("msg");
                } catch (Exception e) {
                    // Covers connect errors, timeouts, HTTP errors and a body that is not JSON;
                    // the exception's text becomes the failure message.
                    failure = e.toString();
                }
                final JSONObject result = answer;
                final String error = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Logs every answer and failure before dispatching it.
                        Log.d(TAG, path + (error == null ? " answered: " + result : " failed: " + error));
                        if (error == null) {
                            callback.onAnswer(result);
                        } else {
                            callback.onFailed(error);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * form holds pairs, a name at each even index and its value after it, so its length must be
     * even. Values are URL-encoded and names are sent as they are. For example,
     * {"appId","a1","account","Al ice"} becomes appId=a1&account=Al+ice.
     */
    private JSONObject postForm(String path, String[] form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // A null value, such as a missing meta-data app id, is sent as an empty string.
            String value = form[i + 1] == null ? "" : form[i + 1];
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        // The request goes to the base address, a slash and the path, such as <server>/login.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + "/" + path).openConnection();
        // Connect and read each time out after 10 seconds; post reports the exception.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // For an HTTP error status, getInputStream throws an IOException, which post reports
            // as a failure.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            // Disconnects whether the exchange succeeded or threw.
            connection.disconnect();
        }
    }
}
