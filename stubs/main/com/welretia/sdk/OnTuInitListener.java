// Stand-in for the maker's platform SDK (com.welretia.sdk), which can't be had here: the listener
// that a lookup tells how it ended.
package com.welretia.sdk;

public interface OnTuInitListener {
    void onSucceed();

    void onFailed(String error);
}
