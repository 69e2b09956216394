/*
 * Reward ad: load only picks the mp4 entry and prefetches nothing. show streams the file URL in a
 * VideoView inside the shared dialog and closes the dialog when playback completes.
 */
package com.welretia.game.sdk.rewardvideo;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.welretia.game.sdk.TuttiAd;

/*
    激励视频广告：mp4视频，播放完关闭
*/
public class TuttiVideo extends TuttiAd {
    private static final TuttiVideo instance = new TuttiVideo();

    private TuttiVideo() {
        super("rewardvideo", "mp4");
    }

    public static TuttiVideo getInstance() {
        return instance;
    }

    public void loadRewardAds(String adPosId, Activity activity) {
        load(adPosId, activity);
    }

    public void ShowRewardAds() {
        if (!ready()) {
            return;
        }
        VideoView video = new VideoView(activity);
        // Played straight from the ad's file URL, with no local copy.
        video.setVideoURI(Uri.parse(ad.getFileUrl()));
        final Dialog dialog = show(video);
        // Registered before start so the end of playback cannot be missed; a tap on the video
        // still records a click through show.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });
        video.start();
    }
}
