/*
 * Keeps ad event counts in the Tutti_AdsData preferences file of TuttiInfo's app context, one
 * numeric string per key. It also reads the device's ANDROID_ID as the user id.
 */
package com.welretia.game.sdk.plugin;

import android.content.Context;
import android.provider.Settings;

import com.welretia.game.sdk.TuttiInfo;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.StringUtil;
import com.welretia.game.sdk.util.TuttiLogger;

/*
    广告数据：按广告类型、广告位和事件累计次数
*/
public class TuttiDataPlugin {
    private static final String TAG = "TuttiDataPlugin";
    private static final String ADS_FILE = "Tutti_AdsData";
    private static final TuttiDataPlugin instance = new TuttiDataPlugin();

    public static TuttiDataPlugin getInstance() {
        return instance;
    }

    public void getAds(String adType, String adPos, String type, int number) {
        Context context = TuttiInfo.getInstance().getAppContext();
        // Example: adType splash, adPos menu and type show give the key splash_menu_show.
        String key = adType + "_" + adPos + "_" + type;
        String count = FileUtil.getPreferences(context, ADS_FILE, key);
        // A missing key reads as "" and counts from 0. A stored "2" plus number 1 writes "3". A
        // stored value that is not a number makes parseInt throw.
        int total = (StringUtil.isEmpty(count) ? 0 : Integer.parseInt(count)) + number;
        FileUtil.putPreferences(context, ADS_FILE, key, String.valueOf(total));
        TuttiLogger.d(TAG, key + "：" + total);
    }

    public String getUserId() {
        return Settings.Secure.getString(TuttiInfo.getInstance().getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
