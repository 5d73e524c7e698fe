/*
 * Told of login's result: the server's message, or a refusal, missing-field or cancel reason.
 */
package com.mg.usercentersdk.listener;

public interface MGLoginListener {
    void onSuccess(String msg);

    void onFailed(String msg);
}
