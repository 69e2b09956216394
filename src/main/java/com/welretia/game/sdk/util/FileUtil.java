/*
 * Thin SharedPreferences helpers: one private file per name, with every value stored as a string.
 */
package com.welretia.game.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FileUtil {
    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /*
        读取保存的值，没有时返回""
    */
    public static String getPreferences(Context context, String file, String key) {
        return preferences(context, file).getString(key, "");
    }

    public static void putPreferences(Context context, String file, String key, String value) {
        // apply updates memory at once and writes to disk later, so a read made right after this
        // already sees the new value.
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static void clearPreferences(Context context, String file) {
        // Removes every key in that file.
        preferences(context, file).edit().clear().apply();
    }
}
