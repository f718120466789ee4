/*
 * Downloads an APK from the URL in the start intent, saves it as /sdcard/download/快巴.apk and then
 * opens the system package installer on it. onStartCommand stores the URL in apkUrl before the
 * IntentService base class queues the intent. onHandleIntent then shows the ongoing notification
 * built in onCreate and runs downloadApk on the worker thread. downloadApk posts messages to the
 * Handler, which updates the notification text or, when the file is complete, removes the
 * notification and calls installApk; every notify and cancel call uses id 0.
 */
package com.bravelin.client;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateAppService extends IntentService {
    private int progress = 0;
    private int lastReportedProgress = 0;
    private String logTag = this.getClass().getSimpleName();
    /**
     * Extra key under which callers pass the APK URL; the class-name prefix keeps it apart from
     * other extras.
     */
    public static String apkUrlExtra = UpdateAppService.class.getName() + "key_apk_url";
    private String apkUrl = "";
    private boolean downloadFinished;

    Notification notification;
    NotificationManager notificationManager;

    Context context = this;

    /**
     * Created while the service is constructed on the main thread, so handleMessage runs there and
     * not on the worker thread that downloads.
     */
    private Handler handler = new DownloadProgressHandler(this);

    public UpdateAppService() {
        super("UpdateAppService");
    }

    /**
     * Gets the download loop's messages: what 1 carries the percent in arg1 for the notification,
     * what 0 means the file is complete, so the notification goes and the installer opens.
     */
    static final class DownloadProgressHandler extends Handler {
        private final UpdateAppService service;

        DownloadProgressHandler(UpdateAppService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                service.notification.contentView.setTextViewText(R.id.contentTitle,
                        "正在下载快巴 ... " + msg.arg1 + "%");
                // Posting again under id 0 replaces the shown notification with the new
                // percentage.
                service.notificationManager.notify(0, service.notification);
            } else if (msg.what == 0) {
                service.notificationManager.cancel(0);
                service.installApk();
            }
        }
    }

    final void installApk() {
        File appNameFile = new File("/sdcard/download/快巴.apk");
        if (!appNameFile.exists())
            appNameFile.mkdirs();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The APK MIME type on the file URI makes the system installer handle the intent;
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service, not an
        // activity.
        intent.setDataAndType(Uri.parse("file://" + appNameFile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void buildNotification() {

        long when = System.currentTimeMillis();
        notification = new Notification(R.drawable.app_icon, "开始下载",
                when);
        // The ongoing flag keeps the notification from being swiped away; it goes only through
        // cancel(0), on completion or in onDestroy.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.notification_download_apk);
        contentView.setTextViewText(R.id.contentTitle, "正在下载快巴 ...");
        notification.contentView = contentView;
    }

    private void downloadApk() {
        // a service kept alive for another intent starts each download afresh
        downloadFinished = false;
        lastReportedProgress = 0;
        try {
            URL myFileUrl = new URL(apkUrl);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.connect();
            int fileTotalSize = conn.getContentLength();
            InputStream is = conn.getInputStream();
            final File dir = new File("/sdcard/download/");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            final File file = new File("/sdcard/download/快巴.apk");
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int currentPosition = 0;
            while (true) {
                int readBytesCount = is.read(buffer);
                currentPosition += readBytesCount;
                // Percent of the Content-Length read so far; with a 2048-byte file, the first
                // 1024-byte read gives (1024 / 2048) * 100 = 50.
                progress = (int) (((float) currentPosition / fileTotalSize) * 100);
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.arg1 = progress;
                // report only when progress has grown by at least one percent
                if (progress >= lastReportedProgress + 1) {
                    handler.sendMessage(msg);
                    lastReportedProgress = progress;
                }
                // read returns -1 at end of stream; the completion message then makes the handler
                // cancel the notification and start installApk.
                if (readBytesCount <= 0) {
                    handler.sendEmptyMessage(0);
                    downloadFinished = true;
                    break;
                }
                fos.write(buffer, 0, readBytesCount);
                if (downloadFinished)
                    break;
            }
            fos.close();
            is.close();

        } catch (MalformedURLException e) {
            Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        buildNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Removes the notification when the service stops, also after a download that ended in a
        // logged exception.
        notificationManager.cancel(0);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shows the notification before any bytes arrive; the handler later changes only its text.
        notificationManager.notify(0, notification);
        downloadApk();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so apkUrl is already set when
        // onHandleIntent reaches downloadApk.
        apkUrl = intent.getStringExtra(apkUrlExtra);
        return super.onStartCommand(intent, flags, startId);
    }
}
