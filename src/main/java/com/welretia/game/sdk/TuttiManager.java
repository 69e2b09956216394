/*
 * Entry point for the game: every load and show call goes unchanged to the TuttiInfo singleton,
 * and InitLoadingAds loads all three ad kinds for the activity that init stored.
 */
package com.welretia.game.sdk;

import android.app.Activity;

/*
    游戏调用广告的入口
*/
public class TuttiManager {
    /**
     * Public mutable flag; GameExample prints it after an init for an app without ads.
     */
    public static Boolean ButtonFlag = false;
    private static final TuttiManager instance = new TuttiManager();

    public static TuttiManager getInstance() {
        return instance;
    }

    /*
        init成功后为init传入的activity加载开屏、插屏和激励广告
    */
    public void InitLoadingAds() {
        Activity activity = TuttiInfo.getInstance().getActivity();
        // Each position id equals its ad type name, so the recorded counts use keys such as
        // splash_splash_show.
        loadSplash("splash", activity);
        loadInsert("interstitial", activity);
        loadReward("rewardvideo", activity);
    }

    public void loadSplash(String adPosId, Activity activity) {
        TuttiInfo.getInstance().loadSplash(adPosId, activity);
    }

    public void showSplash() {
        TuttiInfo.getInstance().showSplash();
    }

    public void loadInsert(String adPosId, Activity activity) {
        TuttiInfo.getInstance().loadInsert(adPosId, activity);
    }

    public void showInsert() {
        TuttiInfo.getInstance().showInsert();
    }

    public void loadReward(String adPosId, Activity activity) {
        TuttiInfo.getInstance().loadReward(adPosId, activity);
    }

    public void showReward() {
        TuttiInfo.getInstance().showReward();
    }

    public void setAds(String adType, String adPos, String type, int number) {
        TuttiInfo.getInstance().setAds(adType, adPos, type, number);
    }
}
