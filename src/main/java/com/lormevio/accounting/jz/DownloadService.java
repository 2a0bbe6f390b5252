/*
 * Fetches one url and writes the body to a file, all from the static start method. It optionally
 * posts an indeterminate notification, then runs the blocking HTTP call and the copy inside
 * Observable.fromCallable. Its subscriber removes the notification and either hands the file to
 * the request's callback or shows a failure toast. DownloadRequest carries the settings, built by
 * chaining its setters. On API 26 and up, init has to run before a notification is posted, since
 * the notification names CHANNEL_ID.
 */
package com.lormevio.accounting.jz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.Subscriber;

/**
 * Downloads a file with the app's HTTP client on a worker thread into a folder, optionally with a
 * notification while it runs, and hands the file to the request's callback on the main thread.
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    /**
     * Used for the post and both cancel calls, so at most one download notification shows, and
     * whichever download ends first removes it.
     */
    private static final int NOTIFICATION_ID = 0x444c;
    private static final Logger log = new Logger("DownloadService");

    /** Prepares the notification channel of downloads. */
    public static void init(Context context) {
        // Channels exist from API 26 on; older versions post without one. Low importance posts the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Starts the download; the file is named after the last part of the url. */
    public static void start(Context context, final DownloadRequest request) {
        // The application context serves the notification, the default folder and the toast, so a
        // running download keeps no reference to the calling screen.
        final Context appContext = context.getApplicationContext();
        final NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (request.showNotification) {
            nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("正在下载…")
                    .setProgress(0, 0, true)
                    .build());
        }
        Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                Response response = JZApp.getOkHttpClient()
                        .newCall(new Request.Builder().get().url(request.url).build()).execute();
                // A non-2xx status closes the response and throws, which reaches onError instead
                // of writing an error body to disk.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                // A url whose path ends in /app.apk gives the file name app.apk; a url with no
                // path segment (null or empty) falls back to download.apk. Without a savePath the
                // file goes to the app's cache directory.
                String name = Uri.parse(request.url).getLastPathSegment();
                File dir = request.savePath != null ? request.savePath : appContext.getCacheDir();
                dir.mkdirs();
                File file = new File(dir, TextUtils.isEmpty(name) ? "download.apk" : name);
                InputStream in = response.body().byteStream();
                OutputStream out = null;
                try {
                    // FileOutputStream replaces a file of the same name, so a repeated download
                    // overwrites the earlier copy.
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams are closed whether the copy finished or threw; out is still
                    // null if opening the file failed.
                    AppUtils.closeQuietly(in);
                    AppUtils.closeQuietly(out);
                }
                return file;
            }
        }).compose(JZApp.<File>workerThreadChange()).subscribe(new Subscriber<File>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A failed download never reaches the callback; the user only sees the toast.
                log.warn("download failed: " + request.url, e);
                nm.cancel(NOTIFICATION_ID);
                Toast.makeText(appContext, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(File file) {
                nm.cancel(NOTIFICATION_ID);
                if (request.callback != null) {
                    request.callback.onComplete(file);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers use the static start method.
        return null;
    }

    /** Called on the main thread with the downloaded file. */
    public interface DownloadCallback {
        void onComplete(File file);
    }

    /** What to download, where to (a folder), and whom to tell. */
    public static class DownloadRequest {
        private final String url;
        private boolean showNotification;
        private File savePath;
        private DownloadCallback callback;

        public DownloadRequest(String url) {
            this.url = url;
        }

        public DownloadRequest setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public DownloadRequest setSavePath(File savePath) {
            this.savePath = savePath;
            return this;
        }

        public DownloadRequest setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
