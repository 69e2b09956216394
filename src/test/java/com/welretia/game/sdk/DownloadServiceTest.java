package com.welretia.game.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.welretia.game.sdk.services.DownloadService;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.JumpToURL;
import com.welretia.game.sdk.util.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String APK_URL = "https://ad.sdkservice.example/files/game.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.requests.clear();
    }

    /** A tap hands the URL on and asks for the service, which Android then starts. */
    private void tap(String url) {
        JumpToURL.getInstance().jump(app, url);
        Host.runStartedService(app);
    }

    @Test
    public void aTappedApkIsDownloadedThenInstalledThroughTheProvider() throws Exception {
        tap(APK_URL);
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, DownloadService.class), 0));
        Host.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        File apk = new File(app.getFilesDir(), MathUtil.md5("game") + ".apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/game.apk")), Files.readAllBytes(apk.toPath()));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("1"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.welretia.game.sdk.welretia.fileprovider/tutti_files/" + apk.getName(),
                install.getData().toString());
        assertEquals("", FileUtil.getPreferences(app, "ApkInfo", "url"));
    }

    @Test
    public void theSameUrlWhileItIsRecordedIsNotFetchedAgain() {
        FileUtil.putPreferences(app, "ApkInfo", "url", APK_URL);
        tap(APK_URL);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, AdServer.requests.size());
    }

    @Test
    public void aHostThatDoesNotResolveToastsTheFailureAndClearsTheRecord() throws Exception {
        String url = "https://nowhere.sdkservice.example/files/game.apk";
        tap(url);
        Host.until(() -> "下载失败，网络异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", FileUtil.getPreferences(app, "ApkInfo", "url"));
    }
}
