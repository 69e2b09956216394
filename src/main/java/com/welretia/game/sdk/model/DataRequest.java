/*
 * Holds the app id and init listener in static fields, so each initConfig call replaces the
 * previous values.
 */
package com.welretia.game.sdk.model;

import com.welretia.sdk.OnAdsInitListener;

/*
    请求配置：appId和init的监听
*/
public class DataRequest {
    private static String appId;
    private static OnAdsInitListener listener;

    public static void initConfig(String appId, OnAdsInitListener listener) {
        DataRequest.appId = appId;
        DataRequest.listener = listener;
    }
}
