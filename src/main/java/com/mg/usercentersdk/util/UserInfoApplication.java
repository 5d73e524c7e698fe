/*
 * Keeps the session's login name, user id and token in one process-wide instance. login's success
 * path sets all three at once, and until then each getter gives an empty string rather than null.
 */
package com.mg.usercentersdk.util;

/**
 * The user logged in this session, as the platform's login left it.
 */
public class UserInfoApplication {
    private static final UserInfoApplication instance = new UserInfoApplication();

    private String userLoginName = "";
    private String userID = "";
    private String userToken = "";

    public static UserInfoApplication getInstance() {
        return instance;
    }

    public void setUserInfo(String userLoginName, String userID, String userToken) {
        this.userLoginName = userLoginName;
        this.userID = userID;
        this.userToken = userToken;
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserToken() {
        return userToken;
    }
}
