/*
 * Tests of the download that a tap starts. JumpToURL stores the address, Host.runStartedService
 * runs DownloadService, and the test waits for its toast. A success saves the APK as the md5 of
 * its base name plus .apk, removes its notification and channel, clears the ApkInfo url record and
 * hands the installer a content URI from the file provider. A url still recorded in ApkInfo is not
 * fetched again. Every failure toasts, clears the record and leaves no notification behind.
 */
package com.welretia.game.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.welretia.game.sdk.services.DownloadService;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.JumpToURL;
import com.welretia.game.sdk.util.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String APK_URL = "https://ad.sdkservice.example/files/game.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        // Cleared so that each test counts only its own server requests.
        AdServer.requests.clear();
        // FileProvider keeps its roots for the process, but each test has new app folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A tap hands the URL on and asks for the service, which Android then starts. */
    private void tap(String url) {
        JumpToURL.getInstance().jump(app, url);
        Host.runStartedService(app);
    }

    /** What the installer is handed once a tapped APK has been downloaded and its notice removed. */
    private Intent installOf(String url) throws InterruptedException {
        tap(url);
        // Waits for both the toast and the removed notification, so the service's last steps are
        // done before the install intent is read.
        Host.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(app.getSystemService(NotificationManager.class)).size() == 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aTappedApkIsDownloadedThenInstalledThroughTheProvider() throws Exception {
        Intent install = installOf(APK_URL);
        // Confirms that the manifest declares the service and that it resolves.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, DownloadService.class), 0));
        // The file name is the md5 of the URL's last segment without its extension, game in this
        // case.
        File apk = new File(app.getFilesDir(), MathUtil.md5("game") + ".apk");
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/game.apk")), Files.readAllBytes(apk.toPath()));
        // Notification channel "1" is deleted once the download succeeds.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).isChannelDeleted("1"));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Internal storage maps to the provider's tutti_files root.
        assertEquals("content://com.welretia.game.sdk.welretia.fileprovider/tutti_files/" + apk.getName(),
                install.getData().toString());
        // The url record is cleared once the download ends.
        assertEquals("", FileUtil.getPreferences(app, "ApkInfo", "url"));
    }

    @Test
    public void onMountedStorageTheApkStaysInTheAppsOwnFolder() throws Exception {
        // With storage mounted, the app's external files folder is used and the URI root becomes
        // tutti_external.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent install = installOf(APK_URL);
        String name = MathUtil.md5("game") + ".apk";
        assertTrue(new File(app.getExternalFilesDir(null), name).isFile());
        assertEquals("content://com.welretia.game.sdk.welretia.fileprovider/tutti_external/" + name,
                install.getData().toString());
    }

    @Test
    public void onAndroid7TheInstallerGetsAContentUri() throws Exception {
        // Forces SDK level 24, where Android refuses file URIs handed to other apps, to check that
        // the installer still gets a content URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        assertEquals("content", installOf(APK_URL).getData().getScheme());
    }

    @Test
    public void theSameUrlWhileItIsRecordedIsNotFetchedAgain() {
        // With this URL already recorded, the tap must neither toast nor reach the server.
        FileUtil.putPreferences(app, "ApkInfo", "url", APK_URL);
        tap(APK_URL);
        assertNull(ShadowToast.getLatestToast());
        // requests was cleared in setUp, so a size of zero means no fetch happened.
        assertEquals(0, AdServer.requests.size());
    }

    @Test
    public void aFailedDownloadToastsClearsTheRecordAndItsNotification() throws Exception {
        // a host that does not resolve, a file that the server lacks, a name without a dot
        String[] urls = {"https://nowhere.sdkservice.example/files/game.apk",
                "https://ad.sdkservice.example/files/missing.apk", "https://ad.sdkservice.example/files/game"};
        for (String url : urls) {
            // Reset so that a toast left from the previous URL cannot satisfy the wait.
            ShadowToast.reset();
            tap(url);
            Host.until(() -> "下载失败，网络异常".equals(ShadowToast.getTextOfLatestToast()));
            // The URL is passed as the assertion message, so a failure shows which case broke.
            assertEquals(url, "", FileUtil.getPreferences(app, "ApkInfo", "url"));
            assertEquals(url, 0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        }
    }
}
