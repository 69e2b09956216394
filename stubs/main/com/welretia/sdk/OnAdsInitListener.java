// Stand-in for the maker's platform SDK (com.welretia.sdk), which can't be had here: the listener
// that init tells how the match ended.
package com.welretia.sdk;

public interface OnAdsInitListener {
    void onChange();

    void onContinuity();

    void onFailed(String error);
}
