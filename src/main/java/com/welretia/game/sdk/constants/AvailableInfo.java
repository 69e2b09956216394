/*
 * One ad entry, filled from a map with the keys fileUrl, fileSuffix and jumpUrl, such as the
 * output of StringUtil.jsonToMap.
 */
package com.welretia.game.sdk.constants;

import java.util.Map;

/*
    一条可用广告：素材地址、素材后缀和点击跳转地址
*/
public class AvailableInfo {
    private String fileUrl;
    private String fileSuffix;
    private String jumpUrl;

    public void setControlMap(Map<String, Object> map) {
        fileUrl = valueOf(map.get("fileUrl"));
        fileSuffix = valueOf(map.get("fileSuffix"));
        jumpUrl = valueOf(map.get("jumpUrl"));
    }

    private static String valueOf(Object value) {
        // A missing key stays null, and any other value becomes its text, so the number 5 becomes
        // "5".
        return value == null ? null : value.toString();
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }
}
