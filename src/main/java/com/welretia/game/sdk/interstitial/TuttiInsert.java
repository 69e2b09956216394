/*
 * Singleton interstitial ad built on TuttiAd with the interstitial type and png format:
 * loadInsertAds fetches the picture only when load accepts the position and activity, and
 * ShowInsertAds puts it in a dialog only once ready reports true.
 */
package com.welretia.game.sdk.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welretia.game.sdk.TuttiAd;

/*
    插屏广告：png图片，带关闭按钮
*/
public class TuttiInsert extends TuttiAd {
    private static final TuttiInsert instance = new TuttiInsert();

    private TuttiInsert() {
        super("interstitial", "png");
    }

    public static TuttiInsert getInstance() {
        return instance;
    }

    public void loadInsertAds(String adPosId, Activity activity) {
        if (load(adPosId, activity)) {
            fetchPicture(null);
        }
    }

    public void ShowInsertAds() {
        if (!ready()) {
            return;
        }
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(pictureView());
        Button close = new Button(activity);
        close.setText("关闭");
        // The close button is laid over the picture in the top end corner, sized to its own text.
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The dialog is held in a final local so the click listener can dismiss it.
        final Dialog dialog = show(layout);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
