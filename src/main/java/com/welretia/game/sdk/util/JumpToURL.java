/*
 * Singleton whose url field holds the last tapped address. The service Intent carries no extras,
 * so the address is left here for getURL, and each jump overwrites it.
 */
package com.welretia.game.sdk.util;

import android.content.Context;
import android.content.Intent;

import com.welretia.game.sdk.services.DownloadService;

/*
    记录被点击广告的链接，并启动DownloadService下载
*/
public class JumpToURL {
    private static final String TAG = "JumpToURL";
    private static final JumpToURL instance = new JumpToURL();
    private String url;

    public static JumpToURL getInstance() {
        return instance;
    }

    public String getURL() {
        return url;
    }

    public void jump(Context context, String url) {
        this.url = url;
        TuttiLogger.d(TAG, "跳转下载：" + url);
        context.startService(new Intent(context, DownloadService.class));
    }
}
