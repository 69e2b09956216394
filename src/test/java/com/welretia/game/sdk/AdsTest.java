/*
 * Robolectric tests of the three ad kinds against the ad server started in setup. Each test runs
 * init and a lookup, then loads and shows one kind through TuttiManager. The tests check that the
 * dialog lands on the game's activity, that show and click counts reach Tutti_AdsData under
 * adType_adPos_event keys, and that a tap starts DownloadService. Picture downloads finish on
 * another thread, so checks wait with Host.until rather than asserting at once.
 */
package com.welretia.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welretia.game.sdk.services.DownloadService;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.JumpToURL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TuttiManager manager = TuttiManager.getInstance();
    private Activity activity;

    /** A game's start: init, then the lookup that fills the available list. */
    @Before
    public void lookUpTheAds() throws Exception {
        AdServer.start();
        Host.Heard heard = new Host.Heard();
        TuttiInfo.getInstance().init(app, Host.activity(), "game-ads", "player-1", true, false, heard);
        // Waits for init's callback, so the lookup starts only after init has answered.
        heard.next();
        TuttiInfo.getInstance().GetInfo(app, Host.activity(), "game-ads", "player-1", "splash", heard);
        assertEquals("onSucceed", heard.next());
        activity = Host.activity();
    }

    /** The dialog that the show put over the game's activity. */
    private Dialog shown() throws InterruptedException {
        Dialog dialog = Host.dialogAfter(null);
        assertTrue(dialog.isShowing());
        // A Dialog wraps the context it is given, so the base context shows which activity the
        // dialog was shown on.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        return dialog;
    }

    private String count(String key) {
        // Uses the same file and key form as TuttiDataPlugin; "" means the event was never
        // recorded.
        return FileUtil.getPreferences(app, "Tutti_AdsData", key);
    }

    @Test
    public void splashShowsItsPictureAndATapIsRecordedAndStartsTheDownload() throws Exception {
        manager.loadSplash("menu", activity);
        manager.showSplash();
        ImageView picture = (ImageView) Host.content(shown());
        // The picture arrives from the download thread, so the test waits for it instead of
        // checking at once.
        Host.until(() -> picture.getDrawable() != null);
        Host.until(() -> count("splash_menu_show").equals("1"));

        picture.performClick();
        Host.until(() -> count("splash_menu_click").equals("1"));
        // The tap left the ad's jumpUrl in JumpToURL.
        assertEquals("https://ad.sdkservice.example/files/game.apk", JumpToURL.getInstance().getURL());
        assertEquals(DownloadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void interstitialShowsAPictureWithACloseButton() throws Exception {
        manager.loadInsert("level-end", activity);
        manager.showInsert();
        Dialog insert = shown();
        FrameLayout layout = (FrameLayout) Host.content(insert);
        // Child order matters: the picture comes first, the close button second.
        assertTrue(layout.getChildAt(0) instanceof ImageView);
        Button close = (Button) layout.getChildAt(1);
        assertEquals("关闭", close.getText().toString());
        Host.until(() -> count("interstitial_level-end_show").equals("1"));
        // performClick on the button runs only its own listener, which dismisses the dialog.
        close.performClick();
        assertFalse(insert.isShowing());
    }

    @Test
    public void rewardPlaysTheMp4AndClosesWhenItEnds() throws Exception {
        manager.loadReward("bonus", activity);
        manager.showReward();
        Dialog reward = shown();
        VideoView video = (VideoView) Host.content(reward);
        assertEquals("https://ad.sdkservice.example/files/reward.mp4", shadowOf(video).getVideoURIString());
        Host.until(() -> count("rewardvideo_bonus_show").equals("1"));
        // Robolectric does not play video, so the test fires the completion listener by hand; the
        // listener ignores its argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertFalse(reward.isShowing());
    }

    @Test
    public void withoutAnAdOfItsKindNothingIsShownAndTheLogSaysWhy() throws Exception {
        // Removing entry 1 leaves the lookup's list with no mp4, as the expected log line
        // confirms.
        TuttiInfo.availableInfoList.remove(1);
        manager.loadReward("bonus", activity);
        manager.showReward();
        // This line is only logged while TuttiLogger.isDebug is true.
        Host.until(() -> ShadowLog.getLogsForTag("TuttiAd").stream()
                .anyMatch(log -> log.msg.equals("rewardvideo没有可用的mp4广告，不展示")));
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing was recorded, so the key reads as "".
        assertEquals("", count("rewardvideo_bonus_show"));
    }
}
