/*
 * Downloads an APK over HTTPS on a background thread, shows its progress in a notification, then
 * opens the system installer. onStartCommand reads the target URL from JumpToURL and starts a
 * DownloadThread only when that URL differs from the one saved under the "ApkInfo" preferences.
 * The thread writes to a file under apkDir, which onCreate sets, then posts a result to handler.
 * On success the handler installs the file; on failure it deletes the partial file; in both cases
 * it clears the saved URL. trustSystemCertificates changes the process-wide default socket
 * factory, so it affects every later HttpsURLConnection, not just this one.
 */
package com.welretia.game.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.welretia.game.sdk.TDFileProvider;
import com.welretia.game.sdk.util.FileUtil;
import com.welretia.game.sdk.util.JumpToURL;
import com.welretia.game.sdk.util.MathUtil;
import com.welretia.game.sdk.util.ResUtil;
import com.welretia.game.sdk.util.TuttiLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    private String apkDir;

    /**
     * Built during service construction on the main thread, so handleMessage runs there, where
     * Toast and startActivity are called. A what of 1 means success, with obj holding the file
     * path; any other value, including the 0 sent from the catch block, means failure. Clearing
     * "ApkInfo" in both branches lets a later start command download the same URL again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_LONG).show();
                FileUtil.clearPreferences(DownloadService.this, "ApkInfo");
                installApk((String) msg.obj);
            } else {
                new File((String) msg.obj).delete();
                FileUtil.clearPreferences(DownloadService.this, "ApkInfo");
                Toast.makeText(getApplicationContext(), "下载失败，网络异常", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * One thread per start command. startId doubles as the notification id before Android O and as
     * the argument to stopSelf once the thread finishes.
     */
    private class DownloadThread extends Thread {
        private String apkUrl;
        private String apkPath;
        private File file;
        private int startId;
        private int notificationId;
        private NotificationManager manager;

        private DownloadThread(String url, int id) {
            apkUrl = url;
            startId = id;
            notificationId = id;
            int start = url.lastIndexOf("/");
            int end = url.lastIndexOf(".");
            if (end < start) {
                end = url.length();
            }
            String GameName = MathUtil.md5(url.substring(start + 1, end));
            // apkDir is already set here because onCreate runs before onStartCommand builds this
            // thread.
            apkPath = apkDir + "/" + GameName + ".apk";
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            TuttiLogger.d(TAG, "udid: " + id);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void run() {
            Notification.Builder builder;
            NotificationChannel channel = null;
            // From O on, a channel with id "1" is created, and the fixed id 0x1234 replaces
            // startId for every notify and cancel on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel("1", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);
                notificationId = 0x1234;

                builder = new Notification.Builder(getApplicationContext(), "1");
                builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle("Apk Download")
                        .setContentText("正在下载")
                        .setNumber(3);
                manager.notify(notificationId, builder.build());
            } else {
                builder = new Notification.Builder(DownloadService.this);
                builder
                        .setContentTitle("Apk Download")
                        .setContentText("正在下载")
                        .setSmallIcon(ResUtil.getDrawable(getApplicationContext(), "app_icon"));
                manager.notify(startId, builder.build());
            }

            TuttiLogger.d(TAG, Thread.currentThread().getName());


            file = new File(apkPath);
            if (!file.exists()) {
                // Creates apkDir if needed; an existing file at apkPath is overwritten by the
                // FileOutputStream below.
                Objects.requireNonNull(file.getParentFile()).mkdirs();
            }

            try {

                // 强制使用 https
                if (!apkUrl.substring(0, 5).equals("https")) {
                    apkUrl = new StringBuilder(apkUrl).insert(4, "s").toString();
                }

                URL url = new URL(apkUrl);
                TuttiLogger.d(TAG, "url: " + apkUrl);

                // Must run before openConnection so the new connection picks up the default socket
                // factory installed by this call.
                DownloadService.trustSystemCertificates();
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(DownloadService.DEFAULT_HOSTNAME_VERIFIER);

                conn.setRequestMethod("GET");
                conn.connect();
                int len = 0;
                int downloaded = 0;
                byte[] data = new byte[2048];
                // getContentLength returns -1 when the server sends no length.
                long total = conn.getContentLength();

                if (conn.getResponseCode() == 200) {
                    TuttiLogger.d(TAG, "apk size: " + total);

                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    int progress;
                    int lastProgress = 0;

                    while ((len = in.read(data)) != -1) {
                        out.write(data, 0, len);
                        downloaded += len;
                        // Percent of bytes received, e.g. 512000 of 2048000 gives 25.
                        progress = (int) (((float) downloaded / total) * 100);

                        // Posting only when the whole percent rises limits updates to about a
                        // hundred, instead of one for every 2048-byte read.
                        if (progress > lastProgress) {
                            builder.setProgress(100, progress, false);
                            builder.setContentText("下载" + progress + "%");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                manager.notify(notificationId, builder.build());
                            } else {
                                manager.notify(startId, builder.build());
                            }
                        }
                        lastProgress = progress;
                    }

                    builder.setContentTitle("开始安装").setContentText("安装中...").setAutoCancel(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.notify(notificationId, builder.build());
                    } else {
                        manager.notify(startId, builder.build());
                    }

                    // Installation is triggered through the handler so that the Toast and
                    // startActivity run on the main thread.
                    Message complete = new Message();
                    complete.what = 1;
                    complete.obj = apkPath;
                    handler.sendMessage(complete);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // channel is non-null here because the same SDK check created it at the
                        // start of run.
                        manager.deleteNotificationChannel(channel.getId());
                        manager.cancel(notificationId);
                    } else {
                        manager.cancel(startId);
                    }

                    in.close();
                    out.close();
                    conn.disconnect();
                } else {
                    throw new IOException("response " + conn.getResponseCode());
                }
            } catch (Exception e) {
                TuttiLogger.d(TAG, e + "");
                // notificationId is 0x1234 on O and above, and equals startId below O, so this
                // cancels whichever id was used.
                manager.cancel(notificationId);
                handler.sendMessage(handler.obtainMessage(0, apkPath));
                e.printStackTrace();
            }
            TuttiLogger.d(TAG, "stopSelf: " + startId);
            // Service.stopSelf(int) stops the service only if startId is the most recent start
            // request, so an older thread finishing does not stop a newer download.
            stopSelf(startId);
        }
    }
    // 按系统默认规则校验主机名
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAPKDir();
    }

    private void initAPKDir() {

        // Uses the app's external files directory when storage is mounted, otherwise internal
        // storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 优先保存到SD卡上本应用的目录中
            apkDir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        } else {// 如果SD卡不存在或无法使用，则进入自己内部存储
            apkDir = getApplicationContext().getFilesDir().getAbsolutePath();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String apkUrl = JumpToURL.getInstance().getURL();
        // A saved URL equal to the requested one means that download was started and its result is
        // not yet handled, so the request is ignored.
        if (!apkUrl.equals(FileUtil.getPreferences(DownloadService.this, "ApkInfo", "url"))) {
            // The URL is saved only after the thread starts; the handler clears it when the thread
            // reports back.
            new DownloadThread(apkUrl, startId).start();
            Toast.makeText(getApplicationContext(), "正在下载", Toast.LENGTH_LONG).show();
            FileUtil.putPreferences(DownloadService.this, "ApkInfo", "url", apkUrl);
        }

        // Returns the default Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }


    private void installApk(String apkPath) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(apkPath);

        // From N on, the installer gets a content URI from TDFileProvider under the authority
        // "<package>.welretia.fileprovider", plus a read grant so it can open the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String authority = getPackageName() + ".welretia.fileprovider";
            TuttiLogger.d(TAG, authority);
            TuttiLogger.d(TAG, apkPath);
            Uri contentUri = TDFileProvider.getUriForFile(getApplicationContext(), authority, apkFile);
            install.setAction(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String authority = getPackageName() + ".welretia.fileprovider";
            TuttiLogger.d(TAG, authority);
            TuttiLogger.d(TAG, apkPath);

            Uri contentUri = Uri.parse("file://" + apkFile.getAbsolutePath());
            install.setAction(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Below M, a plain file URI is passed; NEW_TASK is required because startActivity is
            // called from a Service.
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(install);
    }

    /**
     * 只信任系统信任的证书
     */
    public static void trustSystemCertificates() {
        // Create a trust manager that validates server chains with the system's trusted certificates
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                try {
                    // Each check builds the platform default TrustManagerFactory with a null
                    // KeyStore, which loads the system CA set, and delegates to its first manager.
                    // A rejected chain propagates as CertificateException and aborts the
                    // handshake.
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    // Failing to obtain the factory also fails the handshake instead of being
                    // ignored.
                    throw new CertificateException(e);
                }
            }

        }};

        // Install the validating trust manager
        try {
            // The context has no key managers, so no client certificate is offered; only the trust
            // manager above is supplied.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Replaces the default factory for every HttpsURLConnection created afterwards in the
            // process.
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // On failure the previous default factory stays in place and the caller is not told.
            e.printStackTrace();
        }
    }

}
