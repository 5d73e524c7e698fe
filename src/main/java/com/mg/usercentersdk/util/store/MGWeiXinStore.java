/*
 * Persists WeChat login results (openId, access token, refresh token, expiry value and union id)
 * in a private SharedPreferences file named "MG_WX" plus the app id, so each app id keeps a
 * separate set. One Editor made in the constructor serves all setters, and each setter commits
 * immediately. Getters return "" for missing strings and 0 for a missing expiry, and clear empties
 * the whole file.
 */
package com.mg.usercentersdk.util.store;

import android.content.Context;
import android.content.SharedPreferences;

public class MGWeiXinStore {

    private static final String STORE_PARAM_NAME_WEIXIN_OPENID = "weixin_openid";//微信返回的openId
    private static final String STORE_PARAM_NAME_WEIXIN_ACCESSTOKEN = "weixin_accesstoken";//返回的accesstoken
    private static final String STORE_PARAM_NAME_WEIXIN_EXPIRESTIME = "weixin_expirestime";//Access token的有效期
    private static final String STORE_PARAM_NAME_WEIXIN_UNIONID = "weixin_unionid";
    private static final String STORE_PARAM_NAME_WEIXIN_REFRESH = "weixin_refresh"; //返回的refresh_token
    private SharedPreferences mStore;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public MGWeiXinStore(Context context, String appId) {
        mContext = context;
        // The file name is "MG_WX" joined to the app id, e.g. appId "123" gives "MG_WX123", so
        // values never mix across app ids.
        mStore = context.getSharedPreferences("MG_WX" + appId, Context.MODE_PRIVATE);
        // This Editor is shared by every setter, so writes from different methods go through the
        // same pending batch until each commit.
        mEditor = mStore.edit();
    }

    public void setWeiXinRefreshToken(String refresh) {
        mEditor.putString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_REFRESH, refresh);
        // commit writes synchronously before returning; its boolean result is discarded.
        mEditor.commit();
    }

    public long setWeiXinMaxExpiresIn() {
        return 0L;
    }

    public String getWeiXinRefreshToken() {
        return mStore.getString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_REFRESH, "");
    }

    public void setWeiXinExpiresIn(long time) {
        // Stored as a raw long in whatever unit the caller supplies; nothing here converts or
        // checks it.
        mEditor.putLong(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_EXPIRESTIME, time);
        mEditor.commit();
    }

    public long getWeiXinExpiresIn() {
        // 0 is returned when no expiry has been stored.
        return mStore.getLong(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_EXPIRESTIME, 0);
    }

    public void setWeiXinOpenId(String id) {
        mEditor.putString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_OPENID, id);
        mEditor.commit();
    }

    public String getWeiXinOpenId() {
        return mStore.getString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_OPENID, "");
    }

    public void setWeiXinAccessToken(String token) {
        mEditor.putString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_ACCESSTOKEN, token);
        mEditor.commit();
    }

    public String getWeiXinAccessToken() {
        return mStore.getString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_ACCESSTOKEN, "");
    }

    public void setWeiXinUnionid(String id) {
        mEditor.putString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_UNIONID, id);
        mEditor.commit();
    }

    public String getWeiXInUnionid() {
        return mStore.getString(MGWeiXinStore.STORE_PARAM_NAME_WEIXIN_UNIONID, "");
    }

    public void clear(Context context) {
        // Removes every key in this file, tokens and ids alike, and commits at once.
        mEditor.clear();
        mEditor.commit();
    }

}
