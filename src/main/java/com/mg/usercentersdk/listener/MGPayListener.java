/*
 * Told of pay's result; onSuccess receives the order key, not a message.
 */
package com.mg.usercentersdk.listener;

public interface MGPayListener {
    void onSuccess(String msg);

    void onFailed(String msg);
}
