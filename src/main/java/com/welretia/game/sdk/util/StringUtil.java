/*
 * String helpers for empty checks, flat JSON parsing and readable logging of escaped text.
 */
package com.welretia.game.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static boolean isEmpty(String str) {
        // A single space does not count as empty.
        return str == null || str.length() == 0;
    }

    /*
        JSON对象的第一层键值转为Map
    */
    public static Map<String, Object> jsonToMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays stay JSONObject or JSONArray, and JSON null becomes
            // JSONObject.NULL. Invalid text throws JSONException.
            map.put(key, object.get(key));
        }
        return map;
    }

    /*
        把JSON文本中的unicode转义还原为字符，用于打印日志
    */
    public static String decode(String str) {
        Matcher matcher = UNICODE_ESCAPE.matcher(str);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            // A backslash, u and four hex digits become the char with that code; for example, hex
            // 0041 gives A.
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            // quoteReplacement stops a decoded dollar sign or backslash from being read as a group
            // reference.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
