/*
 * Keeps the locally remembered accounts and session settings for one app id. A comma-separated
 * account list, per-account password and type under prefixed keys, the logged-in user id, device
 * id, third-party user id, flags and a log tag all go to a private SharedPreferences file named
 * "MG_" plus the app id. One shared Editor serves every write, and each setter commits at once.
 * Real-name, age, play-permission and trial-time values live only in instance fields and are lost
 * with the instance. saveAccount and deleteAccount keep the list and the per-account keys in step,
 * queryUserBean turns the list into UserBean objects, and two static helpers use the app's default
 * preferences instead.
 */
package com.mg.usercentersdk.util.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mg.usercentersdk.MGSdkPlatform;
import com.mg.usercentersdk.platform.model.UserBean;
import com.mg.usercentersdk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号本地存储，主要记录本地所存储的账号列表，以及对应的账号密码等<br>
 * 账号列表以逗号分割<br>
 */
public class MGSDKAccountStore {
    /**
     * Joined with the account name to form that account's password key, e.g. "alice" gives
     * "pwd__alice"; the suffix is the exact spelling passed, so these keys are case-sensitive.
     */
    private static final String STORE_PARAM_NAME_PRE_PWD = "pwd__";

    /**
     * Same scheme for the account type: "type__" followed by the account name exactly as passed.
     */
    private static final String STORE_PARAM_NAME_PRE_TYPE = "type__";

    private static final String STORE_PARAM_NAME_NEED_GUARD = "need_guard";

    /**
     * Holds all accounts as one string, each name followed by a comma and the most recently saved
     * first, e.g. "alice,bob,"; a name containing a comma would be split apart on read.
     */
    private static final String STORE_PARAM_NAME_ACCOUNT_LIST = "accountList";

    private static final String STORE_PARAM_NAME_LOGIN_USERID = "userId";

    private static final String STORE_PARAM_NAME_DEVICEID = "deviceId";

    private static final String STORE_PARAM_NAME_LOCAL_TIME = "local_time";

    private static final String STORE_PARAM_NAME_THRID_LOGIN_USERID = "thrid_userid";

    private static final String STORE_PARAM_NAME_SHOW_QQ = "show_qq";

    private static final String STORE_PARAM_NAME_SHOW_WEIBO = "show_weibo";

    private static final String STORE_PARAM_NAME_SHOW_WEIXIN = "show_weixin";

    private static final String STORE_PARAM_NAME_SHOW_STATUS = "show_status";

    private static final String STORE_PARAM_NAME_SHOW_RECHARGE_GUARD_NUMBER = "recharge_guard_number";

    private static final String STORE_PARAM_NAME_SHOW_LOGIN_GUARD_NUMBER = "login_guard_number";

    private static final String STORE_PARAM_NAME_SHOW_REGISTER_GUARD_NUMBER = "regedit_guard_number";

    private SharedPreferences.Editor mEditor;

    private SharedPreferences mStore;

    private Context mContext;

    /**
     * This and the fields below are held in memory only; their setters never write to
     * SharedPreferences, so a new instance starts again from these defaults.
     */
    private boolean mNeedRealName = false;

    private boolean mUnderage = false;

    private boolean mPermitPlayGame = true;//是否允许播放游戏:true允许；false不允许

    private String mAge = "";//年龄

    private String mPlayGameState = "0";

    public boolean mDebug = false;

    public boolean RegRealname = false;


    //实名制
    private String mRealname = "";//真实姓名
    private String mCardId = "";//身份证号


    //退出接口是否显示返回按钮
    public boolean showBack = false;

    //剩余体验时间
    private String mRemainTime = "-1";

    //体验是否结束
    private boolean mExperienceEnd = true;

    /**
     * The file name is "MG_" plus the app id, e.g. "MG_100"; mEditor is created once here and
     * reused by every write in the class.
     */
    public MGSDKAccountStore(Context context, String appid) {
        mContext = context;
        mStore = context.getSharedPreferences("MG_" + appid, Context.MODE_PRIVATE);
        mEditor = mStore.edit();
    }

    public String[] getAccountList() {
        String accountList = mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_ACCOUNT_LIST, "");
        Log.d("MGSDKAccountStore", "AccountList:" + accountList);
        // Returns null, not an empty array, when nothing is stored or the list was cleared to "",
        // so callers must null-check; split drops the empty piece after the final comma, so
        // "alice,bob," yields two entries.
        if (accountList != null && accountList.length() > 0) {
            String[] accountSet = accountList.split(",");
            return accountSet;
        } else {
            return null;
        }
    }

    private String getPwdKey(String account) {
        return MGSDKAccountStore.STORE_PARAM_NAME_PRE_PWD + account;
    }

    private String getTypeKey(String account) {
        return MGSDKAccountStore.STORE_PARAM_NAME_PRE_TYPE + account;
    }

    public void saveAccount(String account, String pwd, String typeStr, String userID) {
        String[] accountList = getAccountList();
        // The saved account goes first, followed by every other entry that does not match it
        // ignoring case; e.g. list "bob,Alice," and saving "alice" gives "alice,bob,", moving it
        // to the top and replacing the older spelling.
        String tempList = account + ",";
        if (accountList != null) {
            for (int i = 0; i < accountList.length; i++) {
                if (!accountList[i].equalsIgnoreCase(account)) {
                    tempList += accountList[i] + ",";
                }
            }
        }
        Log.d("MGSDKAccountStore", "AccountList:" + tempList + " Type:" + typeStr);
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_ACCOUNT_LIST, tempList);
        mEditor.commit();
        // A null pwd, type or userID leaves the value already stored unchanged; only the account
        // list is rewritten on every call.
        if (pwd != null) {
            String key = getPwdKey(account);
            mEditor.putString(key, pwd);
            mEditor.commit();
        }
        if (typeStr != null) {
            String key = getTypeKey(account);
            mEditor.putString(key, typeStr);
            mEditor.commit();
        }
        if (userID != null) {
            // The user id is one value, not keyed per account, so each save with a userID
            // overwrites the previous account's id.
            mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_LOGIN_USERID, userID);
            mEditor.commit();
        }
    }

    public String getAccountPwd(String account) {
        String key = getPwdKey(account);
        // "" comes back both for an account never saved and for one whose password was cleared.
        String pwd = mStore.getString(key, "");
        return pwd;
    }

    public void ClearAccountPwd(String account) {
        String key = getPwdKey(account);
        // Writes "" rather than removing the key, which getAccountPwd reports the same as a
        // missing key.
        mEditor.putString(key, "");
        mEditor.commit();
    }

    public void setUserId(String userId) {
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_LOGIN_USERID, userId);
        mEditor.commit();
    }

    public String getUserId() {
        return mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_LOGIN_USERID, "");
    }

    public String getDeviceId() {
        return mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_DEVICEID, "");
    }

    public void setDeviceId(String deviceId) {
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_DEVICEID, deviceId);
        mEditor.commit();
    }

    /**
     * 设置三方账号可用状态
     */
    public void setThirdStatus(boolean show) {
        mEditor.putBoolean(MGSDKAccountStore.STORE_PARAM_NAME_SHOW_STATUS, show);
        mEditor.commit();
    }

    public boolean getThirdStatus() {
        // Defaults to true when the status has never been set.
        return mStore.getBoolean(MGSDKAccountStore.STORE_PARAM_NAME_SHOW_STATUS, true);
    }

    public void setNeedUserguard(String need) {
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_NEED_GUARD, need);
        mEditor.commit();
    }

    public boolean getNeedUserguard() {
        String need = mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_NEED_GUARD, "");
        // True for any stored value other than exactly "0", including the unset default "".
        return !need.equals("0");
    }

    public void setNeedRealName(boolean need) {
        mNeedRealName = need;
    }

    public boolean getNeedRealName() {
        LogUtil.d(LogUtil.TAG, "mNeedRealName===" + mNeedRealName);
        return mNeedRealName;
    }

    public void setUnderage(boolean underage) {
        mUnderage = underage;
    }

    public boolean getUnderage() {
        LogUtil.d(LogUtil.TAG, "mUnderage===" + mUnderage);
        return mUnderage;
    }

    public void setPermitPlayGame(boolean permitPlayGame) {
        mPermitPlayGame = permitPlayGame;
    }

    public boolean getPermitPlayGame() {
        LogUtil.d(LogUtil.TAG, "mPermitPlayGame===" + mPermitPlayGame);
        return mPermitPlayGame;
    }

    public String setAge(String age) {
        // Each of these in-memory setters returns the value it has just assigned.
        return mAge = age;
    }

    public String getAge() {
        LogUtil.d(LogUtil.TAG, "mAge===" + mAge);
        return mAge;
    }

    public String setPlayGameState(String playGameState) {
        return mPlayGameState = playGameState;
    }

    public String getPlayGameState() {
        LogUtil.d(LogUtil.TAG, "mPlayGameState===" + mPlayGameState);
        return mPlayGameState;
    }

    public String setRealname(String realname) {
        return mRealname = realname;
    }

    public String getRealname() {
        LogUtil.d(LogUtil.TAG, "mRealname===" + mRealname);
        return mRealname;
    }

    public String setCardId(String cardId) {
        return mCardId = cardId;
    }

    public String getCardId() {
        LogUtil.d(LogUtil.TAG, "mCardId===" + mCardId);
        return mCardId;
    }

    public String setRemainTime(String remainTime) {
        return mRemainTime = remainTime;
    }

    public String getRemainTime() {
        LogUtil.d(LogUtil.TAG, "mRemainTime===" + mRemainTime);
        return mRemainTime;
    }

    public boolean setExperienceEnd(boolean experienceEnd) {
        return mExperienceEnd = experienceEnd;
    }

    public boolean getExperienceEnd() {
        LogUtil.d(LogUtil.TAG, "mExperienceEnd===" + mExperienceEnd);
        return mExperienceEnd;
    }

    public void setLocalTime(String localTime) {
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_LOCAL_TIME, localTime);
        mEditor.commit();
    }

    public String getLocalTime() {
        return mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_LOCAL_TIME, "");
    }

    /**
     * 存储三方登录成功后获取到的数据库内的userId
     */

    public void setThirdLoginUserId(Long id) {
        // id is unboxed for putLong, so passing a null Long throws NullPointerException.
        mEditor.putLong(MGSDKAccountStore.STORE_PARAM_NAME_THRID_LOGIN_USERID, id);
        mEditor.commit();
    }

    public long getThirdLoginUserId() {
        // -1 signals that no third-party login id has been stored.
        return mStore.getLong(MGSDKAccountStore.STORE_PARAM_NAME_THRID_LOGIN_USERID, -1L);
    }

    public String getAccountType(String account) {
        String key = getTypeKey(account);
        String type = mStore.getString(key, "");
        return type;
    }

    public void setWriteLogTag(String time) {
        // The key constant is declared further down the class; a static field can be used in a
        // method body regardless of its textual position.
        mEditor.putString(MGSDKAccountStore.STORE_PARAM_NAME_WRITE_LOG_NET, time);
        mEditor.commit();
    }

    public String getWriteLogTag() {
        return mStore.getString(MGSDKAccountStore.STORE_PARAM_NAME_WRITE_LOG_NET, "");
    }

    //log tag

    private static final String STORE_PARAM_NAME_WRITE_LOG_NET = "write_log_net";

    public void clearAccountList() {
        // Only the list is emptied; the per-account pwd and type keys stay in the file, and
        // getAccountList then returns null.
        mEditor.putString(STORE_PARAM_NAME_ACCOUNT_LIST, "");
        mEditor.commit();
    }

    public void deleteAccount(String account) {
        String[] accountList = getAccountList();
        // Rebuilds the list from the entries that do not match ignoring case, e.g. "alice,bob,"
        // with "ALICE" gives "bob,"; an account not in the list leaves it unchanged.
        String tempList = "";
        if (accountList != null) {
            for (int i = 0; i < accountList.length; i++) {
                if (!accountList[i].equalsIgnoreCase(account)) {
                    tempList += accountList[i] + ",";
                }
            }
        }
        Log.d("MGSDKAccountStore", "Delete:" + account + " after:" + tempList);
        mEditor.putString(STORE_PARAM_NAME_ACCOUNT_LIST, tempList);
        mEditor.commit();
        // The password and type are blanked under the exact spelling passed, so keys stored under
        // a different letter case keep their values.
        String key = getPwdKey(account);
        mEditor.putString(key, "");
        mEditor.commit();
        key = getTypeKey(account);
        mEditor.putString(key, "");
        mEditor.commit();
    }

    public List<UserBean> queryUserBean() {
        // Names are read through the platform singleton's store rather than this object, while
        // each password comes from this object's file via getAccountPwd.
        String[] usersName = MGSdkPlatform.getInstance().getStore().getAccountList();
        List<UserBean> userBeanList = new ArrayList<>();
        // With no stored accounts the result is an empty list, never null.
        if (usersName != null) {
            for (int i = 0; i < usersName.length; i++) {
                UserBean userBean = new UserBean();
                userBean.setUsername(usersName[i]);
                userBean.setPassword(getAccountPwd(usersName[i]));
                // Every entry gets the same constant login time; list order follows the stored
                // account order, most recent first.
                userBean.setLoginTime(20210325L);
                userBeanList.add(userBean);
            }
        }
        return userBeanList;
    }

    public static void setPreference(Context context, String key, String value) {
        // Uses the application's default SharedPreferences, a different file from the "MG_" plus
        // app id store used by the instance methods.
        SharedPreferences.Editor mEditor = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public static String getPreference(Context context, String key) {
        // Returns null when the key is absent, unlike the instance getters, which default to "".
        String value = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getString(key, null);
        return value;
    }


}
