/*
 * Splash ad: load prefetches the png when an entry exists, and show puts the picture alone in the
 * shared dialog, with no close button of its own.
 */
package com.welretia.game.sdk.splash;

import android.app.Activity;

import com.welretia.game.sdk.TuttiAd;

/*
    开屏广告：png图片
*/
public class TuttiSplash extends TuttiAd {
    private static final TuttiSplash instance = new TuttiSplash();

    private TuttiSplash() {
        super("splash", "png");
    }

    public static TuttiSplash getInstance() {
        return instance;
    }

    public void loadSplash(String adPosId, Activity activity) {
        if (load(adPosId, activity)) {
            fetchPicture(null);
        }
    }

    public void showSplash() {
        if (ready()) {
            show(pictureView());
        }
    }
}
