/*
 * Lookup request parameters in the fixed order appId, userId, orientation, adType, postTime, sign.
 * The default constructor's six empty slots match these six names.
 */
package com.welretia.game.sdk.constants;

import android.os.Parcel;

public class LookupInfo extends RequestInfo {
    public static final Creator<LookupInfo> CREATOR = new Creator<LookupInfo>() {
        @Override
        public LookupInfo createFromParcel(Parcel in) {
            return new LookupInfo(in.createStringArray());
        }

        @Override
        public LookupInfo[] newArray(int size) {
            return new LookupInfo[size];
        }
    };

    public LookupInfo() {
        this(new String[6]);
    }

    private LookupInfo(String[] values) {
        super(values, "appId", "userId", "orientation", "adType", "postTime", "sign");
    }

    public Parcel getControlParcel(String appId, String userId, String orientation, String adType, String postTime, String sign) {
        // The values go into a rewound Parcel. Calling CREATOR.createFromParcel on it yields a
        // LookupInfo that holds them, ready for toURL.
        return controlParcel(appId, userId, orientation, adType, postTime, sign);
    }
}
