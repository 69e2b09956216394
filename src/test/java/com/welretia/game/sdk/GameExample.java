/*
 * Runs the SDK in the order a game would call it and prints each result. The sequence covers
 * GetInfo before init, an init for an app without ads, and the channel fallback. A full init and
 * lookup then fill availableInfoList, whose entries the TuttiManager shows use. The run ends with
 * a tapped splash that leads through DownloadService to an install intent. Shared static state
 * such as TuttiManager.ButtonFlag, TuttiInfo.AdsInitFlag and TuttiInfo.Continuous_flag is printed
 * as it stands after each step.
 */
package com.welretia.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.welretia.game.sdk.constants.AvailableInfo;
import com.welretia.sdk.WelretiaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServer;

/**
 * The example, not a test: a game's part, in the order a game calls the SDK, printing what each
 * call gave back. Run it with {@code mvn -q test -Dtest=GameExample}; the ad server is the
 * stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * The prefix keeps these lines apart from Robolectric's own output.
     */
    private static void print(String job, Object result) {
        System.out.println("[game] " + job + ": " + result);
    }

    @Test
    public void playsAGameWithAds() throws Exception {
        AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Host.activity();
        TuttiInfo tutti = TuttiInfo.getInstance();
        TuttiManager manager = TuttiManager.getInstance();
        Host.Heard heard = new Host.Heard();
        // Printed first and again last, so the two values can be compared.
        print("IsFirstInit", tutti.IsFirstInit(app));

        // The host app leaves the channel at 999, so the SDK reads it from the APK's META-INF.
        WelretiaSDK.getInstance().setCurrChannel(999);
        // Points the app's APK path at a file the SDK can read the channel from.
        app.getApplicationInfo().sourceDir = "stubs/data/host-channel-42.apk";
        tutti.GetInfo(app, game, "game-ads", "player-1", "splash", heard);
        print("GetInfo before init", "'" + heard.next() + "'");
        tutti.init(app, game, "game-none", "player-1", false, false, heard);
        print("init of an app without ads", heard.next() + ", ButtonFlag=" + TuttiManager.ButtonFlag);
        tutti.init(app, game, "game-ads", "player-1", false, true, heard);
        print("init", heard.next() + ", AdsInitFlag=" + TuttiInfo.AdsInitFlag);
        // The last recorded request. When it is the match query, channel is its final parameter,
        // as MatchInfo orders them.
        String match = AdServer.requests.get(AdServer.requests.size() - 1);
        // Adding 8 skips the eight characters of "channel=", leaving only the value.
        print("channel sent", match.substring(match.indexOf("channel=") + 8));

        tutti.init(app, game, "game-ads", "player-1", "splash", heard);
        print("init with adType", heard.next());
        tutti.GetInfo(app, game, "game-ads", "player-1", "splash", heard);
        print("GetInfo", heard.next() + ", Continuous_flag=" + TuttiInfo.Continuous_flag);
        for (AvailableInfo ad : TuttiInfo.availableInfoList) {
            print("available", ad.getFileSuffix() + " " + ad.getFileUrl() + " -> " + ad.getJumpUrl());
        }
        // Prints, for each suffix, the list of positions in availableInfoList.
        print("SpecifyType png / mp4", TuttiInfo.SpecifyType("png") + " / " + TuttiInfo.SpecifyType("mp4"));

        // The splash was loaded by init's InitLoadingAds for the game's activity.
        manager.showSplash();
        // dialogAfter is given the previously shown dialog, which is null for the first one.
        Dialog splash = Host.dialogAfter(null);
        print("splash shown", splash.isShowing() + ", " + Host.content(splash).getClass().getSimpleName());

        manager.loadInsert("level-end", game);
        manager.showInsert();
        Dialog insert = Host.dialogAfter(splash);
        // Child 1 is the close button, added after the picture.
        Button close = (Button) ((FrameLayout) Host.content(insert)).getChildAt(1);
        close.performClick();
        print("interstitial", "button '" + close.getText() + "' closed it: " + !insert.isShowing());

        manager.loadReward("bonus", game);
        manager.showReward();
        Dialog reward = Host.dialogAfter(insert);
        VideoView video = (VideoView) Host.content(reward);
        print("reward video playing", shadowOf(video).getVideoURIString());
        // Fired by hand, because video does not play under Robolectric.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        print("reward closed when done", !reward.isShowing());

        // Tapping the splash content records a click and starts the download through JumpToURL.
        Host.content(splash).performClick();
        Host.runStartedService(app);
        Host.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        Intent install = shadowOf(app).getNextStartedActivity();
        print("install", install.getAction() + " " + install.getData() + " " + install.getType());
        // Expects four keys: the splash show and click under position splash from InitLoadingAds,
        // plus interstitial_level-end_show and rewardvideo_bonus_show.
        Host.until(() -> app.getSharedPreferences("Tutti_AdsData", 0).getAll().size() == 4);
        print("ad data", app.getSharedPreferences("Tutti_AdsData", 0).getAll());
        print("IsFirstInit again", tutti.IsFirstInit(app));
    }
}
