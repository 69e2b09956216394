// Stand-in for the maker's platform SDK (com.welretia.sdk), which can't be had here: it only holds
// the channel number that the host app sets on it, 999 when none was set.
package com.welretia.sdk;

public class WelretiaSDK {
    private static final WelretiaSDK instance = new WelretiaSDK();
    private int currChannel = 999;

    public static WelretiaSDK getInstance() {
        return instance;
    }

    public int getCurrChannel() {
        return currChannel;
    }

    public void setCurrChannel(int currChannel) {
        this.currChannel = currChannel;
    }
}
