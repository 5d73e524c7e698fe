/*
 * Told whether MGSdkPlatform.init got the app token, with the server's message.
 */
package com.mg.usercentersdk.listener;

public interface MGInitListener {
    void onSuccess(String msg);

    void onFailed(String msg);
}
