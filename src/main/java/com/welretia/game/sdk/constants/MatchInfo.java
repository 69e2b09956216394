/*
 * Match request parameters ending with channel, so its toURL query always ends with channel=value.
 */
package com.welretia.game.sdk.constants;

import android.os.Parcel;

public class MatchInfo extends RequestInfo {
    public static final Creator<MatchInfo> CREATOR = new Creator<MatchInfo>() {
        @Override
        public MatchInfo createFromParcel(Parcel in) {
            return new MatchInfo(in.createStringArray());
        }

        @Override
        public MatchInfo[] newArray(int size) {
            return new MatchInfo[size];
        }
    };

    public MatchInfo() {
        this(new String[5]);
    }

    private MatchInfo(String[] values) {
        super(values, "appId", "userId", "postTime", "sign", "channel");
    }

    public Parcel getControlParcel(String appId, String userId, String postTime, String sign, String channel) {
        // Arguments must follow the order of the names, because values are paired with names by
        // position.
        return controlParcel(appId, userId, postTime, sign, channel);
    }
}
