/*
 * Robolectric tests of TuttiInfo's init and GetInfo against the local ad server, checking the
 * listener's callbacks, the requests AdServer logged and the static state the calls leave behind.
 * TuttiInfo is a singleton whose flags and available list are static, so setUp resets the flags,
 * clears the request log and sets channel 7 before every test. Tests run a match through init
 * before any lookup, because GetInfo and the ad-type init fail without one. Host.Heard blocks on
 * each callback while draining the main looper.
 */
package com.welretia.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.welretia.game.sdk.constants.AvailableInfo;
import com.welretia.sdk.WelretiaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TuttiInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TuttiInfo tutti = TuttiInfo.getInstance();
    /**
     * JUnit makes a new test instance per test, so each test gets an empty Heard, while
     * TuttiInfo.getInstance gives the same shared object every time.
     */
    private final Host.Heard heard = new Host.Heard();

    @Before
    public void setUp() throws Exception {
        // start returns at once after the first test; clearing the log keeps lastRequest from
        // finding a request an earlier test sent.
        AdServer.start();
        AdServer.requests.clear();
        WelretiaSDK.getInstance().setCurrChannel(7);
        // Both flags are static and outlive a test, so resetting them starts each test as if no
        // match had happened.
        TuttiInfo.AdsInitFlag = false;
        TuttiManager.ButtonFlag = false;
    }

    /** The last match or lookup request; pictures may be fetched meanwhile. */
    private String lastRequest(String api) {
        // Scans the whole log and keeps the last request with the prefix, since /files/ downloads
        // may come after it; null when none matches.
        String last = null;
        for (String request : AdServer.requests) {
            last = request.startsWith(api) ? request : last;
        }
        return last;
    }

    @Test
    public void initWithLoadingMatchesAndLoadsTheAdsForItsActivity() throws Exception {
        Activity activity = Host.activity();
        // the space and '&' must reach the server URL-encoded, or its sign check answers 4000
        tutti.init(context, activity, "game-ads", "player 1&co", true, true, heard);
        assertEquals("onChange", heard.next());
        assertTrue(TuttiInfo.AdsInitFlag);
        // Expects form encoding, the space as '+' and '&' as %26; channel=7 is the number set in
        // setUp, sent as is.
        assertTrue(lastRequest("/API/v1/match").matches("/API/v1/match\\?appId=game-ads&userId=player\\+1%26co&postTime=\\d+&sign=[0-9a-f]{32}&channel=7"));

        // GetInfo gets a different activity, yet the splash must be built on the one given to
        // init, as the last assertion checks.
        tutti.GetInfo(context, Host.activity(), "game-ads", "player 1&co", "splash", heard);
        assertEquals("onSucceed", heard.next());
        TuttiManager.getInstance().showSplash();
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity, so its base context is compared by identity.
        assertSame(activity, ((ContextWrapper) splash.getContext()).getBaseContext());
    }

    @Test
    public void initTellsEachOtherAnswerWithTheCodesMessage() throws Exception {
        String[][] cases = {
                {"game-continuity", "onContinuity"},
                {"game-none", "onFailed 匹配请求失败"},
                {"game-odd", "onFailed 内容不为boolean，匹配请求失败"},
                {"game-no-key", "onFailed json格式有问题，请确认格式为hasAds"},
                {"game-client-error", "onFailed 客户端错误，参数错误或者签名错误，请确认格式正确"},
                {"game-server-error", "onFailed 服务端错误或者服务端异常，请确认服务端正确"},
                {"game-unknown-status", "onFailed 未知异常或错误，请确认错误原因"},
                {"game-not-served", "onFailed 访问服务器失败，请确认服务器能正常访问或访问链接没问题"},
        };
        for (String[] c : cases) {
            // Only ButtonFlag is reset each round; AdsInitFlag is not, so a failure after a
            // success, game-none after game-continuity, must clear it for the last assertion to
            // hold.
            TuttiManager.ButtonFlag = false;
            tutti.init(context, Host.activity(), c[0], "player-1", true, false, heard);
            // The app id is the assertion message, naming the case that failed.
            assertEquals(c[0], c[1], heard.next());
            assertEquals(c[0], c[1].startsWith("onFailed"), TuttiManager.ButtonFlag);
            assertEquals(c[0], !c[1].startsWith("onFailed"), TuttiInfo.AdsInitFlag);
        }
        // Remembers the last API request so the empty-userId call can be shown to send nothing.
        String sent = lastRequest("/API/");
        tutti.init(context, Host.activity(), "game-ads", "", true, false, heard);
        assertEquals("onFailed userId为空，请填写正确userId", heard.next());
        // assertSame checks identity, so even an identical new request from the empty userId would
        // fail here.
        assertSame(sent, lastRequest("/API/"));
    }

    @Test
    public void getInfoNeedsInitThenRefillsTheAvailableList() throws Exception {
        tutti.GetInfo(context, Host.activity(), "game-ads", "player-1", "splash", heard);
        // Without a prior match GetInfo fails with an empty message and, as the null below shows,
        // sends no request.
        assertEquals("onFailed ", heard.next());
        assertNull(lastRequest("/API/"));

        tutti.init(context, Host.activity(), "game-ads", "player-1", true, false, heard);
        assertEquals("onChange", heard.next());
        tutti.GetInfo(context, Host.activity(), "game-ads", "player-1", "splash", heard);
        assertEquals("onSucceed", heard.next());
        // Unlike the match request, the lookup carries orientation and adType and no channel.
        assertTrue(lastRequest("/API/v2/lookup").matches("/API/v2/lookup\\?appId=game-ads&userId=player-1&orientation=vertical&adType=splash&postTime=\\d+&sign=[0-9a-f]{32}"));
        assertEquals(2, TuttiInfo.availableInfoList.size());
        // The second entry is the video ad; its jump URL points at the game's APK.
        AvailableInfo video = TuttiInfo.availableInfoList.get(1);
        assertEquals("https://ad.sdkservice.example/files/reward.mp4", video.getFileUrl());
        assertEquals("mp4", video.getFileSuffix());
        assertEquals("https://ad.sdkservice.example/files/game.apk", video.getJumpUrl());
        assertTrue(TuttiInfo.Continuous_flag);

        // continuous true counts only after a match with switch mode on (hasAds 1)
        tutti.init(context, Host.activity(), "game-continuity", "player-1", true, false, heard);
        assertEquals("onContinuity", heard.next());
        tutti.GetInfo(context, Host.activity(), "game-continuity", "player-1", "splash", heard);
        assertEquals("onSucceed", heard.next());
        // One entry after two shows that a lookup replaces the list rather than adding to it.
        assertEquals(1, TuttiInfo.availableInfoList.size());
        assertFalse(TuttiInfo.Continuous_flag);
    }

    @Test
    public void aLookupWithoutContinuousOnlyFails() throws Exception {
        tutti.init(context, Host.activity(), "game-no-continuous", "player-1", true, false, heard);
        assertEquals("onChange", heard.next());
        tutti.GetInfo(context, Host.activity(), "game-no-continuous", "player-1", "splash", heard);
        // A lookup answer without continuous fails with this message rather than succeeding with
        // an empty list.
        assertEquals("onFailed json格式有问题，请确认格式为continuous", heard.next());
        // what it tells next comes from this call, not from the lookup above
        tutti.GetInfo(context, Host.activity(), "game-no-continuous", "", "splash", heard);
        assertEquals("onFailed userId为空，请填写正确userId", heard.next());
    }

    @Test
    public void initWithAdTypeTellsAfterTheMatchAndTheLookup() throws Exception {
        tutti.init(context, Host.activity(), "game-ads", "player-1", "splash", heard);
        // setUp left AdsInitFlag false, so the ad-type init fails with an empty message and no
        // match has been made yet.
        assertEquals("onFailed ", heard.next());

        tutti.init(context, Host.activity(), "game-ads", "player-1", true, false, heard);
        assertEquals("onChange", heard.next());
        // Clearing the list and the log lets the checks below prove that this call alone sent both
        // requests and refilled the list.
        TuttiInfo.availableInfoList.clear();
        AdServer.requests.clear();
        tutti.init(context, Host.activity(), "game-ads", "player-1", "splash", heard);
        assertEquals("onChange", heard.next());
        assertNotNull(lastRequest("/API/v1/match"));
        assertNotNull(lastRequest("/API/v2/lookup"));
        assertEquals(2, TuttiInfo.availableInfoList.size());
    }

    @Test
    public void channel999And21ComeFromTheApk() throws Exception {
        Object[][] cases = {{999, "host-channel-42.apk", "42"}, {21, "host-channel-huawei.apk", "huawei"},
                {999, "missing.apk", "ADSDK"}};
        for (Object[] c : cases) {
            WelretiaSDK.getInstance().setCurrChannel((Integer) c[0]);
            // With channels 999 and 21 the channel sent is read from the APK at sourceDir, so each
            // case points it at a different test file; for missing.apk the SDK sends ADSDK
            // instead.
            context.getApplicationInfo().sourceDir = "stubs/data/" + c[1];
            tutti.init(context, Host.activity(), "game-ads", "player-1", true, false, heard);
            assertEquals("onChange", heard.next());
            assertTrue(lastRequest("/API/v1/match").endsWith("&channel=" + c[2]));
        }
    }

    @Test
    public void isFirstInitIsTrueOnlyOnce() {
        assertTrue(tutti.IsFirstInit(context));
        assertFalse(tutti.IsFirstInit(context));
    }

    @Test
    public void specifyTypeGivesTheIndicesOfAFileSuffix() throws Exception {
        TuttiInfo.availableInfoList.clear();
        // An empty list gives null, while a filled list without a match, the gif case below, gives
        // an empty list.
        assertNull(TuttiInfo.SpecifyType("png"));
        tutti.init(context, Host.activity(), "game-ads", "player-1", true, false, heard);
        // The callbacks are read only to wait for the match and the lookup to finish.
        heard.next();
        tutti.GetInfo(context, Host.activity(), "game-ads", "player-1", "splash", heard);
        heard.next();
        // Indices follow the order of the lookup's list: the picture first, the video second.
        assertEquals(Collections.singletonList(0), TuttiInfo.SpecifyType("png"));
        assertEquals(Collections.singletonList(1), TuttiInfo.SpecifyType("mp4"));
        assertEquals(Arrays.asList(), TuttiInfo.SpecifyType("gif"));
    }
}
