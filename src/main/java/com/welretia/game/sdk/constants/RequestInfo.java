/*
 * Subclasses supply their parameter names; values travel through a Parcel and are matched back to
 * names by position.
 */
package com.welretia.game.sdk.constants;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
    请求参数：按名字顺序保存各值，写入Parcel，并拼成URL编码的查询串
*/
public abstract class RequestInfo implements Parcelable {
    private final String[] names;
    private final String[] values;

    RequestInfo(String[] values, String... names) {
        this.names = names;
        this.values = values;
    }

    /**
     * Rewound to 0 so that a CREATOR can read the array back straight away; the caller owns the
     * Parcel taken from the pool.
     */
    static Parcel controlParcel(String... values) {
        Parcel parcel = Parcel.obtain();
        parcel.writeStringArray(values);
        parcel.setDataPosition(0);
        return parcel;
    }

    public String toURL() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        // Names and values are paired by index, so values needs at least as many slots as names.
        // Each value must be non-null, because URLEncoder.encode rejects null. Example: appId "a
        // b" gives appId=a+b.
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                query.append('&');
            }
            query.append(names[i]).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
        }
        return query.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the values are written; on reading, the names come back from the subclass
        // constructor.
        dest.writeStringArray(values);
    }
}
