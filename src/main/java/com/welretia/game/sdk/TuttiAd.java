/*
 * Shared base for the splash, interstitial and reward ads. A subclass fixes the ad type and file
 * suffix. load picks the first entry of that suffix from TuttiInfo's available list and remembers
 * the activity, and show puts a view in a Dialog on that activity. Pictures are downloaded on a
 * worker thread and handed to the UI thread. A shown dialog records a show, and a tap records a
 * click and passes the jump address to JumpToURL. Calls must go load, then ready, then show,
 * because show and fetchPicture use ad and activity without checking them.
 */
package com.welretia.game.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.welretia.game.sdk.constants.AvailableInfo;
import com.welretia.game.sdk.util.JumpToURL;
import com.welretia.game.sdk.util.TuttiLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/*
    开屏、插屏和激励广告共用：按素材后缀选第一条可用广告，在activity上用Dialog展示，
    记录展示和点击，点击后跳转下载
*/
public abstract class TuttiAd {
    private static final String TAG = "TuttiAd";
    private final String adType;
    private final String fileSuffix;
    private String adPosId;
    /**
     * Written by the download thread and read on the UI thread, hence volatile; it is null until a
     * download finishes.
     */
    private volatile Bitmap picture;
    protected Activity activity;
    protected AvailableInfo ad;

    protected TuttiAd(String adType, String fileSuffix) {
        this.adType = adType;
        this.fileSuffix = fileSuffix;
    }

    private AvailableInfo firstAvailable() {
        List<Integer> list = TuttiInfo.SpecifyType(fileSuffix);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // SpecifyType returns positions in availableInfoList and only the first is used, so [2, 5]
        // gives the entry at position 2.
        return TuttiInfo.availableInfoList.get(list.get(0));
    }

    /*
        返回是否找到该类广告
    */
    protected boolean load(String adPosId, Activity activity) {
        this.adPosId = adPosId;
        this.activity = activity;
        ad = firstAvailable();
        // Cleared so that a bitmap from the previously loaded ad is never shown for the new one.
        picture = null;
        TuttiLogger.d(TAG, adType + "加载：" + (ad == null ? "暂无可用广告" : ad.getFileUrl()));
        return ad != null;
    }

    /*
        load时没有广告则此时从列表里取；仍没有则不展示
    */
    protected boolean ready() {
        if (ad == null) {
            // Retries the lookup, so an ad that reached the list after load can still be shown.
            ad = firstAvailable();
        }
        if (ad == null) {
            TuttiLogger.d(TAG, adType + "没有可用的" + fileSuffix + "广告，不展示");
            return false;
        }
        return true;
    }

    /*
        在子线程下载图片；view不为null时下载完成后显示在view上
    */
    protected void fetchPicture(final ImageView view) {
        final String fileUrl = ad.getFileUrl();
        // Android does not allow network reads on the main thread, so the download runs on a
        // thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(fileUrl).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    picture = bitmap;
                    if (view != null) {
                        // Views may only be changed on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure is only logged: picture keeps its old value and the view stays
                    // empty.
                    TuttiLogger.d(TAG, adType + "图片下载失败：" + e);
                }
            }
        }).start();
    }

    protected ImageView pictureView() {
        ImageView view = new ImageView(activity);
        if (picture != null) {
            view.setImageBitmap(picture);
        } else {
            // No prefetch has finished yet, so this starts a second download that fills the view
            // when it completes.
            fetchPicture(view);
        }
        return view;
    }

    /*
        在activity上展示广告，点击跳转下载；展示和点击都记录
    */
    protected Dialog show(View content) {
        // Read now, so the tap target of this dialog stays fixed even if a later load replaces ad.
        final String jumpUrl = ad.getJumpUrl();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record("click");
                JumpToURL.getInstance().jump(activity, jumpUrl);
            }
        });
        dialog.show();
        // Recorded only after dialog.show returns. The tests find the count under
        // adType_adPosId_show, for example splash_menu_show.
        record("show");
        return dialog;
    }

    private void record(String type) {
        TuttiInfo.getInstance().setAds(adType, adPosId, type, 1);
    }
}
