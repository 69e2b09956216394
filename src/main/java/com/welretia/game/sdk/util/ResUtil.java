/*
 * Looks up a drawable by name; getIdentifier returns 0 when no such drawable exists.
 */
package com.welretia.game.sdk.util;

import android.content.Context;

public class ResUtil {
    /*
        按名字取应用包内drawable资源的id
    */
    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
