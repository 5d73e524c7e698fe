package com.mg.usercentersdk.h5;

/**
 * What the page's JavaScript bridge asks of the SDK.
 */
public interface IH5JSCallbackMgSdk {
    void showLogin();

    void showPayment(String goodsKey, String comment, String callbackID);
}
