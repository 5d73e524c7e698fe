/*
 * Records the goods key, callback id and comment of the latest pay call. The constructor takes
 * callbackId before comment, the reverse of pay's parameter order.
 */
package com.mg.usercentersdk.platform.model;

public class PaymentGoodsInfo {
    private final String digitalGoodsKey;
    private final String callbackId;
    private final String comment;

    public PaymentGoodsInfo(String digitalGoodsKey, String callbackId, String comment) {
        this.digitalGoodsKey = digitalGoodsKey;
        this.callbackId = callbackId;
        this.comment = comment;
    }

    public String getDigitalGoodsKey() {
        return digitalGoodsKey;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getComment() {
        return comment;
    }
}
