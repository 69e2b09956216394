/*
 * Runs the ad SDK's start-up handshake with a remote service, then passes ad load and show calls
 * to the splash, interstitial and reward-video singletons on the main thread. A match request
 * picks the mode from hasAds "1" or "2" and sets SwitchMode_flag. A lookup request then sets
 * Continuous_flag and refills the shared availableInfoList. Both requests run on new background
 * threads and report back through listener callbacks on those threads. The first init overload
 * must succeed, which sets AdsInitFlag, before GetInfo or the adType init overload will proceed.
 * The stored context and activity are then used by later calls.
 */
package com.welretia.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.welretia.game.sdk.constants.AvailableInfo;
import com.welretia.game.sdk.constants.Constant;
import com.welretia.game.sdk.constants.LookupInfo;
import com.welretia.game.sdk.constants.MatchInfo;
import com.welretia.game.sdk.interstitial.TuttiInsert;
import com.welretia.game.sdk.model.DataRequest;
import com.welretia.game.sdk.net.HttpClient;
import com.welretia.game.sdk.plugin.TuttiDataPlugin;
import com.welretia.game.sdk.rewardvideo.TuttiVideo;
import com.welretia.game.sdk.splash.TuttiSplash;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.MathUtil;
import com.welretia.game.sdk.util.StringUtil;
import com.welretia.game.sdk.util.TuttiLogger;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.OnAdsInitListener;
import com.welretia.sdk.OnTuInitListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Process-wide singleton. The instance fields keep the last context, activity, appId and adType
 * passed in. The public static flags are open to any caller and are rewritten by each match and
 * lookup.
 */
public class TuttiInfo {
    private static final String TAG = "TuttiManager";
    /**
     * Filled here only by LookupInfo, which clears it and then adds one AvailableInfo per parsed
     * entry. SpecifyType and getAvailableInfoList read it, so it holds the result of the latest
     * lookup that got as far as parsing the list.
     */
    public static List<AvailableInfo> availableInfoList = new LinkedList<>();
    /**
     * Set true only when the lookup reports continuous true while SwitchMode_flag is also true.
     * Set false when the lookup reports false, or reports true in continuity mode.
     */
    public static Boolean Continuous_flag = false;
    public static Boolean Continuous_second = false;
    public static Boolean Continuous_num = false;
    /**
     * Set true on hasAds "1" and false on hasAds "2". Failed matches leave it unchanged.
     * LookupInfo reads it, so the match must finish before the lookup for Continuous_flag to
     * reflect the current mode.
     */
    public static Boolean SwitchMode_flag = false;
    /**
     * Set by the first init overload from the match result: true on either success mode, false on
     * a failed match. GetInfo and the adType init overload refuse to run while it is false.
     */
    public static Boolean AdsInitFlag = false;
    /**
     * Set true when an interstitial load runs on the main thread. Type_IsReward is set the same
     * way by loadReward. Nothing in this class resets either flag.
     */
    public static Boolean Type_IsInterstitial = false;
    public static Boolean Type_IsReward = false;
    /**
     * Bound to the main looper when the singleton is built and never reassigned here, so
     * runOnMainThread always posts through this handler.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Stored by each init and GetInfo call. MatchInfo reads this field rather than a parameter to
     * resolve the channel, so it must be set before MatchInfo runs. getAppContext also needs it to
     * be non-null.
     */
    private Context context;
    private String appId;
    private String adType;
    private Activity activity;

    /**
     * Holder-class idiom: the JVM initializes TuttiHolder, and so builds the one instance, on the
     * first call to this method.
     */
    public static TuttiInfo getInstance() {
        return TuttiHolder.instance;
    }

    private static final class TuttiHolder {
        private static TuttiInfo instance = new TuttiInfo();
    }

    /**
     * Private, so getInstance is the only way to obtain the object. It prints the version label
     * once, when the holder builds it.
     */
    private TuttiInfo() {
        System.out.println("Version: 2.0.1013");
    }

    /**
     * First-stage init. It returns early through onFailed, before storing anything, when the API
     * level is below 14 or when context or appId is missing. Otherwise it stores the arguments,
     * sets the logger's debug mode and starts the match request. Because MatchInfo calls back from
     * a worker thread, InitLoadingAds and the caller's listener also run on that thread.
     */
    public void init(Context context, Activity mActivity, final String appId, final String userId, final boolean isDebug, final boolean isLoading, final OnAdsInitListener listener){
        if(Build.VERSION.SDK_INT < 14) {
            TuttiLogger.d("system version not support !");
            listener.onFailed("system version not support !");
            return;
        }
        if(context==null || StringUtil.isEmpty(appId)){
            TuttiLogger.d("context and appid should never be null while init");
            listener.onFailed("context and appid should never be null while init");
            return;
        }
        this.context = context;
        this.activity = mActivity;
        this.appId = appId;
        this.adType = this.adType;
        TuttiLogger.isDebug = isDebug;
        // The wrapper sets AdsInitFlag before forwarding. By the time the caller hears of success,
        // GetInfo and the adType overload already accept calls.
        this.MatchInfo(appId, userId, new OnAdsInitListener() {
            @Override
            public void onChange() {
                AdsInitFlag = true;
                // When isLoading is true, ads are preloaded through TuttiManager right after a
                // successful match, in either mode.
                if(isLoading) {
                    TuttiManager.getInstance().InitLoadingAds();
                }
                listener.onChange();
            }

            @Override
            public void onContinuity() {
                AdsInitFlag = true;
                if(isLoading) {
                    TuttiManager.getInstance().InitLoadingAds();
                }
                listener.onContinuity();
            }

            @Override
            public void onFailed(String error) {
                AdsInitFlag = false;
                // A failed match clears AdsInitFlag and sets TuttiManager.ButtonFlag before the
                // caller is told. The early returns above do neither.
                TuttiManager.ButtonFlag = true;
                listener.onFailed(error);
            }
        });
    }

    /**
     * Runs only the lookup stage for a given adType and reuses the mode from an earlier successful
     * match. When AdsInitFlag is false it fails with an empty message; that check comes before the
     * version and argument checks.
     */
    public void GetInfo(Context context, Activity mActivity, final String appId, final String userId, final String adType, final OnTuInitListener listener){
        if(!AdsInitFlag){
            listener.onFailed("");
            return;
        }
        if(Build.VERSION.SDK_INT < 14) {
            TuttiLogger.d("system version not support !");
            listener.onFailed("system version not support !");
            return;
        }
        if(context==null || StringUtil.isEmpty(appId)){
            TuttiLogger.d("context and appid should never be null while init");
            listener.onFailed("context and appid should never be null while init");
            return;
        }
        this.context = context;
        this.activity = mActivity;
        this.appId = appId;
        this.adType = adType;
        // The lookup refreshes Continuous_flag and availableInfoList before onSucceed reaches the
        // caller. A lookup failure sets TuttiManager.ButtonFlag first.
        this.LookupInfo(appId, userId, context, adType, new OnTuInitListener() {
            @Override
            public void onSucceed() {
                listener.onSucceed();
            }

            @Override
            public void onFailed(String error) {
                TuttiManager.ButtonFlag = true;
                listener.onFailed(error);
            }
        });
    }

    /**
     * Also requires AdsInitFlag from the first overload. It then calls DataRequest.initConfig,
     * repeats the match and chains a lookup, so the caller's onChange or onContinuity fires only
     * after both requests succeed. Unlike the first overload, a failure here leaves AdsInitFlag as
     * it was.
     */
    public void init(Context context, Activity mActivity, final String appId, final String userId, final String adType, final OnAdsInitListener listener){
        if(!AdsInitFlag){
            listener.onFailed("");
            return;
        }
        if(Build.VERSION.SDK_INT < 14) {
            TuttiLogger.d("system version not support !");
            listener.onFailed("system version not support !");
            return;
        }
        if(context==null || StringUtil.isEmpty(appId)){
            TuttiLogger.d("context and appid should never be null while init");
            listener.onFailed("context and appid should never be null while init");
            return;
        }
        this.context = context;
        this.activity = mActivity;
        this.appId = appId;
        this.adType = adType;
        DataRequest.initConfig(appId, listener);
        this.MatchInfo(appId, userId, new OnAdsInitListener() {
            @Override
            public void onChange() {
                // The lookup is chained inside the match callback, so SwitchMode_flag is already
                // updated when the lookup evaluates continuous. This code runs on the match worker
                // thread, and LookupInfo then starts a thread of its own.
                TuttiInfo.this.LookupInfo(appId, userId, context, adType, new OnTuInitListener() {
                    @Override
                    public void onSucceed() {
                        listener.onChange();
                    }

                    @Override
                    public void onFailed(String error) {
                        TuttiManager.ButtonFlag = true;
                        listener.onFailed(error);
                    }
                });
            }

            @Override
            public void onContinuity() {
                TuttiInfo.this.LookupInfo(appId, userId, context, adType, new OnTuInitListener() {
                    @Override
                    public void onSucceed() {
                        listener.onContinuity();
                    }

                    @Override
                    public void onFailed(String error) {
                        TuttiManager.ButtonFlag = true;
                        listener.onFailed(error);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                TuttiManager.ButtonFlag = true;
                listener.onFailed(error);
            }
        });
    }

    /*
        作用：获取匹配结果，返回三种结果
    */
    private void MatchInfo(final String appId, final String userId, final OnAdsInitListener listener) {
        // appId and userId are checked before any network work. These failures reach the listener
        // on the caller's thread, while the response outcomes below arrive on the worker thread.
        if(StringUtil.isEmpty(appId)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "appId为空，请填写正确appId");
            listener.onFailed("appId为空，请填写正确appId");
            return;
        }

        if(StringUtil.isEmpty(userId)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "userId为空，请填写正确userId");
            listener.onFailed("userId为空，请填写正确userId");
            return;
        }

        // The timestamp is Unix time in whole seconds, for example 1234567890123 ms gives
        // "1234567890". The sign is the MD5 of the fixed prefix followed by appId, userId and that
        // timestamp. POSTTIME and SIGN are both put into the request.
        final String POSTTIME = String.valueOf(System.currentTimeMillis() / 1000);
        String code_pre = "YOUR_SIGN_SALT";
        final String SIGN = MathUtil.md5(code_pre + appId + userId + POSTTIME);

        MatchInfo matchInfo = new MatchInfo();
        // The SDK's current channel is used unchanged unless it is "999" or "21". In that case the
        // channel name from the APK's META-INF marker is converted to its numeric code. If the
        // value is then "-1", the raw marker name is sent instead.
        String channel = String.valueOf(WelretiaSDK.getInstance().getCurrChannel());
        if(channel.equals("999") || channel.equals("21")){
            channel = String.valueOf(Constant.ChannelConstant.ChannelStrToInt(getChannelFromMeta(context)));
        }
        if(channel.equals("-1")){
            channel = getChannelFromMeta(context);
        }
        // The request values are written into a Parcel and read back through CREATOR. The
        // resulting object's toURL supplies the query string for the GET.
        final MatchInfo finalMatchInfo = MatchInfo.CREATOR.createFromParcel(matchInfo.getControlParcel(appId, userId, POSTTIME, SIGN, channel));
        // The HTTP call runs on a new thread, so every listener callback below is invoked off the
        // main thread. Callers that touch UI must switch threads themselves.
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                try {
                    String str = HttpClient.httpGet("https://ad.sdkservice.example/API/v1/match", finalMatchInfo.toURL());
                    // The response is read as nested JSON: first the top-level status, then
                    // content parsed again from its string form, then hasAds inside content. Each
                    // missing key or unexpected value ends in a single onFailed call.
                    if (str != null && !StringUtil.isEmpty(str)) {
                        Map<String, Object> mainMap = StringUtil.jsonToMap(str);
                        if(mainMap.containsKey("status")){
                            if(Objects.requireNonNull(mainMap.get("status")).toString().equals("200")){
                                TuttiLogger.d(TAG, "正常请求成功,获取匹配请求结果");
                                if(mainMap.containsKey("content")){
                                    Map<String, Object> outerMap = StringUtil.jsonToMap(Objects.requireNonNull(mainMap.get("content")).toString());
                                    if(outerMap.containsKey("hasAds")) {
                                        // hasAds values are compared through toString. "1" selects
                                        // switch mode (onChange), "2" selects continuity mode
                                        // (onContinuity), "0" is a refusal, and anything else is a
                                        // format failure.
                                        if(Objects.requireNonNull(outerMap.get("hasAds")).toString().equals("1")){
                                            TuttiLogger.d(TAG, "匹配请求成功：1");
                                            TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            SwitchMode_flag = true;
                                            listener.onChange();
                                        } else if(Objects.requireNonNull(outerMap.get("hasAds")).toString().equals("2")){
                                            TuttiLogger.d(TAG, "匹配请求成功：2");
                                            TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            SwitchMode_flag = false;
                                            listener.onContinuity();
                                        } else if(Objects.requireNonNull(outerMap.get("hasAds")).toString().equals("0")){
                                            TuttiLogger.d(TAG, "匹配请求失败：0");
                                            TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            listener.onFailed("匹配请求失败");
                                        } else {
                                            TuttiLogger.d(TAG, "内容不为boolean，匹配请求失败");
                                            TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            listener.onFailed("内容不为boolean，匹配请求失败");
                                        }
                                    } else {
                                        Log.e("AdSdk_a", "错误码：403");
                                        TuttiLogger.d(TAG, "json格式有问题，请确认格式为hasAds");
                                        TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                        listener.onFailed("json格式有问题，请确认格式为hasAds");
                                    }
                                } else {
                                    Log.e("AdSdk_a", "错误码：403");
                                    TuttiLogger.d(TAG, "json格式有问题，请确认格式为content");
                                    TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                    listener.onFailed("json格式有问题，请确认格式为content");
                                }
                            } else if(Objects.requireNonNull(mainMap.get("status")).toString().equals("4000")) {
                                Log.e("AdSdk_a", "错误码：404");
                                TuttiLogger.d(TAG, "客户端错误，参数错误或者签名错误，请确认格式正确");
                                TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                listener.onFailed("客户端错误，参数错误或者签名错误，请确认格式正确");
                            } else if (Objects.requireNonNull(mainMap.get("status")).toString().equals("5000")) {
                                Log.e("AdSdk_a", "错误码：405");
                                TuttiLogger.d(TAG, "服务端错误或者服务端异常，请确认服务端正确");
                                TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                listener.onFailed("服务端错误或者服务端异常，请确认服务端正确");
                            } else {
                                Log.e("AdSdk_a", "错误码：406");
                                TuttiLogger.d(TAG, "未知异常或错误，请确认错误原因");
                                TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                listener.onFailed("未知异常或错误，请确认错误原因");
                            }
                        } else {
                            Log.e("AdSdk_a", "错误码：403");
                            TuttiLogger.d(TAG, "json格式有问题，请确认格式为status");
                            TuttiLogger.d("MatchInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                            listener.onFailed("json格式有问题，请确认格式为status");
                        }
                    } else {
                        Log.e("AdSdk_a", "错误码：402");
                        TuttiLogger.d(TAG, "访问服务器失败，请确认服务器能正常访问或访问链接没问题");
                        listener.onFailed("访问服务器失败，请确认服务器能正常访问或访问链接没问题");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AdSdk_a", "错误码：4000");
                    TuttiLogger.d(TAG, "网络有问题，请确认网络正常");
                    listener.onFailed("网络有问题，请确认网络正常");
                }
            }
        }).start();
    }

    /**
     * Opens the installed APK (sourceDir) as a zip and finds the first entry whose name starts
     * with META-INF/channel_. It returns the text after the first underscore; for example,
     * META-INF/channel_abc_1 gives "abc_1". With no such entry, or after an IOException, the name
     * stays empty, split yields a single element, and "ADSDK" is returned.
     */
    private static String getChannelFromMeta(Context context)
    {
        String channel = "";
        final String startFlag = "META-INF/channel_";
        ZipFile zipfile = null;
        ApplicationInfo ai = context.getApplicationInfo();
        String path = ai.sourceDir;
        try {
            zipfile = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(startFlag)) {
                    channel = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null)
            {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A split length of at least 2 only confirms that an underscore is present. The substring
        // skips just the first segment, so later underscores in the channel name are kept.
        String[] split = channel.split("_");
        if(split.length >= 2) {
            return channel.substring(split[0].length() + 1);
        } else {
            return "ADSDK";
        }
    }

    /*
        作用：获取广告可用与否，返回两种结果
        同时获取广告列表
    */
    public void LookupInfo(final String appId, final String userId, final Context context, final String adType, final OnTuInitListener onListener) {
        // Orientation comes from the passed context's current configuration and is sent as
        // "vertical" or "horizontal".
        int ori = context.getResources().getConfiguration().orientation;
        String oriStr;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            oriStr = "vertical";
        } else {
            // 非竖屏均按横屏处理
            oriStr = "horizontal";
        }

        // Argument failures are reported synchronously on the caller's thread, before any thread
        // is started.
        if(StringUtil.isEmpty(appId)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "appId为空，请填写正确appId");
            onListener.onFailed("appId为空，请填写正确appId");
            return;
        }

        if(StringUtil.isEmpty(userId)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "userId为空，请填写正确userId");
            onListener.onFailed("userId为空，请填写正确userId");
            return;
        }

        if(StringUtil.isEmpty(oriStr)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "orientation为空，请填写正确orientation");
            onListener.onFailed("orientation为空，请填写正确orientation");
            return;
        }

        if(StringUtil.isEmpty(adType)){
            Log.e("AdSdk_a", "错误码：401");
            TuttiLogger.d(TAG, "adType为空，请填写正确adType");
            onListener.onFailed("adType为空，请填写正确adType");
            return;
        }

        // Signed the same way as the match request. orientation and adType are sent but are not
        // part of the signed string.
        final String POSTTIME = String.valueOf(System.currentTimeMillis() / 1000);
        String code_pre = "YOUR_SIGN_SALT";
        final String SIGN = MathUtil.md5(code_pre + appId + userId + POSTTIME);

        LookupInfo lookupInfo = new LookupInfo();
        // Built through the same Parcel round trip as the match request. toURL on the result
        // supplies the query string.
        final LookupInfo finalLookupInfo = LookupInfo.CREATOR.createFromParcel(lookupInfo.getControlParcel(appId, userId, oriStr, adType, POSTTIME, SIGN));
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                try {
                    String str = HttpClient.httpGet("https://ad.sdkservice.example/API/v2/lookup", finalLookupInfo.toURL());
                    if (str != null && !StringUtil.isEmpty(str)) {
                        Map<String, Object> originData = StringUtil.jsonToMap(str);
                        if (originData.containsKey("status")) {
                            if (Objects.requireNonNull(originData.get("status")).toString().equals("200")) {
                                TuttiLogger.d(TAG, "正常请求成功,获取查询请求结果");
                                if (originData.containsKey("content")) {
                                    // The continuous value is cut from the raw response text
                                    // rather than taken from the parsed map. The cut runs from the
                                    // quote before "continuous" up to the next comma, then is
                                    // wrapped in braces and parsed alone. For example,
                                    // ..."continuous":true,"availableAds":... gives
                                    // {"continuous":true}. This relies on a comma following the
                                    // value in the raw text.
                                    if (str.contains("continuous")) {
                                        String cont = str.substring(str.indexOf("continuous") - 1,
                                                str.indexOf(",", str.indexOf("continuous")));
                                        String mystr = "{" + cont + "}";
                                        Map<String, Object> myData = StringUtil.jsonToMap(mystr);
                                        if (Objects.requireNonNull(myData.get("continuous")).toString().equals("false")) {
                                            Continuous_flag = false;
                                            TuttiLogger.d(TAG, "获取continuous结果成功，为false");
                                        } else if (Objects.requireNonNull(myData.get("continuous")).toString().equals("true")) {
                                            // A server value of true only takes effect in switch
                                            // mode. After a hasAds "2" match, Continuous_flag
                                            // therefore always ends up false.
                                            if (SwitchMode_flag) {
                                                Continuous_flag = true;
                                            } else {
                                                Continuous_flag = false;
                                            }
                                            TuttiLogger.d(TAG, "获取continuous结果成功，为true");
                                        } else {
                                            Log.e("AdSdk_a", "错误码：401");
                                            TuttiLogger.d(TAG, "获取continuous结果失败，请确认continuous的值为boolean值");
                                            onListener.onFailed("获取continuous结果失败，请确认continuous的值为boolean值");
                                            // The explicit returns stop the method here. Otherwise
                                            // the availableAds step below would still run and
                                            // could call the listener a second time.
                                            return;
                                        }
                                    } else {
                                        Log.e("AdSdk_a", "错误码：403");
                                        TuttiLogger.d(TAG, "json格式有问题，请确认格式为continuous");
                                        TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                        onListener.onFailed("json格式有问题，请确认格式为continuous");
                                        return;
                                    }
                                    // The entries also come from raw text. The slice runs from one
                                    // character before the first "[" through two characters past
                                    // the first "]". It is split on "}", and each piece holding
                                    // "{" is split again, keeping the longer side. For example,
                                    // :[{"a":1},{"b":2}]} gives "a":1 and "b":2, and each is
                                    // rewrapped as its own JSON object.
                                    if (str.contains("availableAds")) {
                                        String result = str.substring(str.indexOf("[") - 1,
                                                str.indexOf("]") + 3);
                                        // An array slice with no braces, such as [], counts as an
                                        // empty list. It is reported as a failure and leaves
                                        // availableInfoList as it was.
                                        if (result.contains("{") && result.contains("}")) {
                                            String[] pieces = result.split("\\}");
                                            List<String> entries = new ArrayList<>();
                                            for (String piece : pieces) {
                                                if (piece.contains("{")) {
                                                    String[] sides = piece.split("\\{");
                                                    if (sides[0].length() > sides[1].length()) {
                                                        entries.add(sides[0]);
                                                    } else {
                                                        entries.add(sides[1]);
                                                    }
                                                }
                                            }
                                            // The list is cleared only after the pieces are cut,
                                            // so earlier failures keep the previous list. An
                                            // exception inside the loop leaves the list partly
                                            // filled and is reported through the catch below.
                                            availableInfoList.clear();
                                            for (int i = 0; i < entries.size(); i++) {
                                                TuttiLogger.d("list" + i, entries.get(i));
                                                String mystr = "{" + entries.get(i) + "}";
                                                Map<String, Object> myData = StringUtil.jsonToMap(mystr);
                                                AvailableInfo availableInfo = new AvailableInfo();
                                                // Each AvailableInfo takes its values from one flat
                                                // map. Its getFileSuffix is what SpecifyType later
                                                // matches against.
                                                availableInfo.setControlMap(myData);
                                                availableInfoList.add(availableInfo);
                                            }
                                            TuttiLogger.d(TAG, "Lookup查询成功");
                                            TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            onListener.onSucceed();
                                        } else {
                                            Log.e("AdSdk_a", "错误码：401");
                                            TuttiLogger.d(TAG, "获取的available列表为空，请确认服务端有正确资源");
                                            TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                            onListener.onFailed("获取的available列表为空，请确认服务端有正确资源");
                                        }
                                    } else {
                                        Log.e("AdSdk_a", "错误码：403");
                                        TuttiLogger.d(TAG, "json格式有问题，请确认格式为availableAds");
                                        TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                        onListener.onFailed("json格式有问题，请确认格式为availableAds");
                                    }
                                } else {
                                    Log.e("AdSdk_a", "错误码：403");
                                    TuttiLogger.d(TAG, "json格式有问题，请确认格式为content");
                                    TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                    onListener.onFailed("json格式有问题，请确认格式为content");
                                }
                            } else if (Objects.requireNonNull(originData.get("status")).toString().equals("4000")) {
                                Log.e("AdSdk_a", "错误码：404");
                                TuttiLogger.d(TAG, "客户端错误，参数错误或者签名错误，请确认格式正确");
                                TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                onListener.onFailed("客户端错误，参数错误或者签名错误，请确认格式正确");
                            } else if (Objects.requireNonNull(originData.get("status")).toString().equals("5000")) {
                                Log.e("AdSdk_a", "错误码：405");
                                TuttiLogger.d(TAG, "服务端错误或者服务端异常，请确认服务端正确");
                                TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                onListener.onFailed("服务端错误或者服务端异常，请确认服务端正确");
                            } else {
                                Log.e("AdSdk_a", "错误码：406");
                                TuttiLogger.d(TAG, "未知异常或错误，请确认错误原因");
                                TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                                onListener.onFailed("未知异常或错误，请确认错误原因");
                            }
                        } else {
                            Log.e("AdSdk_a", "错误码：403");
                            TuttiLogger.d(TAG, "json格式有问题，请确认格式为status");
                            TuttiLogger.d("LookupInfo result", Objects.requireNonNull(StringUtil.decode(str)));
                            onListener.onFailed("json格式有问题，请确认格式为status");
                        }
                    } else {
                        Log.e("AdSdk_a", "错误码：402");
                        TuttiLogger.d(TAG, "lookup访问服务器失败，请确认服务器能正常访问或访问链接没问题");
                        onListener.onFailed("lookup访问服务器失败，请确认服务器能正常访问或访问链接没问题");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AdSdk_a", "错误码：4000");
                    TuttiLogger.d(TAG, "网络有问题，请确认网络正常");
                    onListener.onFailed("网络有问题，请确认网络正常");
                }
            }
        }).start();
    }

    /*
        开屏广告接口
    */
    void loadSplash(final String adPosId, final Activity activity) {
        // Stores the activity so getActivity returns the one from the latest load, then posts the
        // splash load to the main thread. showSplash only posts TuttiSplash.showSplash and passes
        // no position or activity of its own.
        this.activity = activity;
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        TuttiSplash.getInstance().loadSplash(adPosId, activity);
                    }
                });
    }

    void showSplash() {
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        TuttiSplash.getInstance().showSplash();
                    }
                });
    }

    /*
        插屏广告接口
    */
    void loadInsert(final String adPosId, final Activity activity) {
        this.activity = activity;
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set on the main thread just before the interstitial load is
                        // started, in the same posted task.
                        Type_IsInterstitial = true;
                        TuttiInsert.getInstance().loadInsertAds(adPosId, activity);
                    }
                });
    }

    void showInsert() {
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        TuttiInsert.getInstance().ShowInsertAds();
                    }
                });
    }

    /*
        激励广告接口
    */
    void loadReward(final String adPosId, final Activity activity) {
        this.activity = activity;
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Same pattern as loadInsert: the reward flag is set inside the posted
                        // task, then TuttiVideo loads for the given position.
                        Type_IsReward = true;
                        TuttiVideo.getInstance().loadRewardAds(adPosId, activity);
                    }
                });
    }

    void showReward() {
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        TuttiVideo.getInstance().ShowRewardAds();
                    }
                });
    }

    /*
        获取用户ID
    */
    private void setUserId(final OnListener listener){
        // Reads the user id from TuttiDataPlugin on the main thread and reports it through the
        // listener, so the listener is always called on the main thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String userId = TuttiDataPlugin.getInstance().getUserId();
                if (StringUtil.isEmpty(userId)) {
                    // onFailed receives the empty or null id itself as its argument, not an error
                    // message.
                    listener.onFailed(userId);
                } else {
                    listener.onSucceed(userId);
                }
            }
        });
    }

    /**
     * Forwards all four arguments unchanged to TuttiDataPlugin.getAds and posts the call to the
     * main thread.
     */
    void setAds(final String adType, final String adPos, final String type, final int number) {
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        TuttiDataPlugin.getInstance().getAds(adType, adPos, type, number);

                    }
                });
    }

    /*
        getter方法
    */
    public List<AvailableInfo> getAvailableInfoList() {
        // Returns the shared static list itself, not a copy. Callers see later lookups' changes,
        // and their edits affect SpecifyType.
        return availableInfoList;
    }

    public Context getAppContext() {
        // Throws NullPointerException if no init or GetInfo call has stored a context yet.
        return context.getApplicationContext();
    }

    Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdType() {
        return adType;
    }

    public static Boolean getContinuous_flag() {
        return Continuous_flag;
    }

    public static Boolean getContinuous_second() {
        return Continuous_second;
    }

    public Handler getHandler() {
        return mainThreadHandler;
    }

    /**
     * The activity and print branches are fallbacks for a null handler. Since the handler is set
     * when the singleton is built, posting to the main looper is the path taken.
     */
    private void runOnMainThread(Runnable runnable) {
        if (mainThreadHandler != null) {
            mainThreadHandler.post(runnable);
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            System.out.println("runOnMainThread 出错，mainThreadHandler和context均为null!");
        }
    }

    /*
        是否是第一次加载sdk
        IsFirstInit
    */
    public Boolean IsFirstInit(Context context) {
        // The flag is kept in shared preferences under a fixed file and key. It survives restarts,
        // so it marks the first call ever on this install, not the first call in this process.
        String Init_flag = FileUtil.getPreferences(context, "Tutti_IsFirstInit", "Tutti_FirstInit");
        Boolean flag;
        // On the very first call the key is absent, so "true" is stored and true is returned.
        // Every later call finds "true" and returns false. Any other stored value returns true
        // without being rewritten.
        if (Init_flag == null || Init_flag.equals("")) {
            FileUtil.putPreferences(context, "Tutti_IsFirstInit", "Tutti_FirstInit", "true");
            flag = true;
        } else if (Init_flag.equals("true")) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    /*
        利用toast显示信息
        Toast
     */
    void Toast(final Context context, final String str) {
        runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Posted because Toast.show must run on a thread with a looper. The given
                        // context is used as is.
                        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                    }
                });
    }
/*
    返回available列表中文件后缀与参数相同的各项下标
    SpecifyType
*/
    public static List<Integer> SpecifyType(String str) {
        // Returns null when availableInfoList is empty. Otherwise it returns a list, possibly
        // empty, of indices whose file suffix equals str. For example, suffixes mp4, jpg, mp4 with
        // str "mp4" give [0, 2]. The indices are only valid until the next lookup clears and
        // refills the list.
        List<Integer> list;
        if (availableInfoList.isEmpty()) {
            list = null;
        } else {
            int num = availableInfoList.size();
            list = new LinkedList<>();
            for (int t = 0; t < num; t++) {
                String adType = availableInfoList.get(t).getFileSuffix();
                Log.e("adsdk", "type = " + adType);
                if (str.equals(adType)) {
                    list.add(t);
                }
            }
        }
        return list;
    }
}
