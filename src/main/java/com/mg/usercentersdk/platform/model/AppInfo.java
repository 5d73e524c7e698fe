/*
 * Holds the app token from init's answer; it is empty when the answer lacked one.
 */
package com.mg.usercentersdk.platform.model;

public class AppInfo {
    private final String token;

    public AppInfo(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
