/*
 * Callback pair: onSucceed receives a result string, onFailed an error string.
 */
package com.welretia.game.sdk;

public interface OnListener {
    void onSucceed(String result);

    void onFailed(String error);
}
