/*
 * Persists QQ login results (openId, access token, expiry time, union id and a third-party user
 * id) in a private SharedPreferences file named "MG_QQ" plus the app id, so each app id keeps its
 * own set. The constructor creates one Editor, and every setter uses it and commits straight away,
 * so each value is on disk when the call returns. Getters fall back to "" for strings and 0 for
 * numbers; clear wipes the whole file.
 */
package com.mg.usercentersdk.util.store;

import android.content.Context;
import android.content.SharedPreferences;

public class MGQQStore {

    private static final String STORE_PARAM_NAME_QQ_OPENID = "qq_openid";//QQ返回的openId
    private static final String STORE_PARAM_NAME_QQ_ACCESSTOKEN = "qq_accesstoken";//返回的accesstoken
    private static final String STORE_PARAM_NAME_QQ_EXPIRESTIME = "qq_expirestime";//Access token的有效期
    private static final String STORE_PARAM_NAME_THRIDUID = "third_uid";
    private static final String STORE_PARAM_NAME_UNIONID = "qq_unionid";
    private SharedPreferences mStore;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public MGQQStore(Context context, String appId) {
        mContext = context;
        // The file name is "MG_QQ" joined to the app id, e.g. appId "123" gives "MG_QQ123", so
        // stores built with different app ids never see each other's values.
        mStore = context.getSharedPreferences("MG_QQ" + appId, Context.MODE_PRIVATE);
        // This one Editor is shared by all setters, so a put from one method and the commit from
        // another act on the same pending batch.
        mEditor = mStore.edit();
    }

    public void setThridUId(int id) {
        mEditor.putInt(MGQQStore.STORE_PARAM_NAME_THRIDUID, id);
        // commit writes synchronously before returning; its boolean success result is discarded.
        mEditor.commit();
    }

    public int getThridUId() {
        // 0 comes back when nothing has been stored, so callers cannot tell an unset id from a
        // stored 0.
        return mStore.getInt(MGQQStore.STORE_PARAM_NAME_THRIDUID, 0);
    }

    public void setQQOpenId(String openid) {
        mEditor.putString(MGQQStore.STORE_PARAM_NAME_QQ_OPENID, openid);
        mEditor.commit();
    }

    public String getQQOpenId() {
        return mStore.getString(MGQQStore.STORE_PARAM_NAME_QQ_OPENID, "");
    }

    public void setQQAccessToken(String accessToken) {
        mEditor.putString(MGQQStore.STORE_PARAM_NAME_QQ_ACCESSTOKEN, accessToken);
        mEditor.commit();
    }

    public String getQQAccessToken() {
        return mStore.getString(MGQQStore.STORE_PARAM_NAME_QQ_ACCESSTOKEN, "");
    }

    public void setExpiresTime(long expirestime) {
        mEditor.putLong(MGQQStore.STORE_PARAM_NAME_QQ_EXPIRESTIME, expirestime);
        mEditor.commit();
    }

    public long getExpiresTime() {
        // 0 is the default when no expiry has been stored, so it also reads back for a
        // never-logged-in state.
        return mStore.getLong(MGQQStore.STORE_PARAM_NAME_QQ_EXPIRESTIME, 0);
    }

    public void setQQUnionid(String unionid) {
        mEditor.putString(STORE_PARAM_NAME_UNIONID, unionid);
        mEditor.commit();
    }

    public String getQQUnionid() {
        return mStore.getString(STORE_PARAM_NAME_UNIONID, "");
    }

    public void clear(Context context) {
        // clear plus commit removes every key in this file, including union id and third-party
        // uid, not only the token.
        mEditor.clear();
        mEditor.commit();
    }

}
