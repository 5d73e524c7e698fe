/*
 * Plain mutable holder of an account's name, password and login time, with a getter and a setter
 * for each field. The fields start as null, null and 0.
 */
package com.mg.usercentersdk.platform.model;

public class UserBean {
    private String username;
    private String password;
    private long loginTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
