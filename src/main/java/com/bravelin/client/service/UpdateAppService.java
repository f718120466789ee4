/*
 * Downloads an APK from a URL given in the intent into the external "download" folder, shows
 * progress in an ongoing notification, and opens the package installer once progress reaches 100.
 * onCreate prepares the target file, a HandlerThread with an UpdateHandler, and the in-progress
 * notification. onHandleIntent stores the URL, posts that notification and calls startDownload.
 * startDownload queues a 0% message and then the download runnable on the same handler thread.
 * UpdateHandler turns progress messages into notification updates, and at 100 it swaps in the
 * finished notification and starts the install. The handler, the download loop and onHandleIntent
 * share the notification, notificationView, apkFile and apkUrl fields.
 */
package com.bravelin.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.view.CustomToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateAppService extends IntentService {
    /**
     * Extra key under which callers pass the download URL.
     */
    public static String apkUrlExtraKey = UpdateAppService.class.getName() + "key_apk_url";
    private String className = getClass().getSimpleName();
    private UpdateHandler handler;
    Notification notification;
    RemoteViews notificationView;
    private NotificationManager notificationManager;
    private File apkFile;
    /**
     * Overwritten by every intent; the runnable reads it when it runs, not when it is queued.
     */
    private String apkUrl = "";
    private Context context = this;

    public UpdateAppService() {
        super("UpdateAppService");
    }

    /**
     * Runs on the HandlerThread's looper. Message code 223 carries a progress percentage in arg1;
     * any other code is ignored.
     */
    private final class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 223:
                    int progress = msg.arg1;
                    // At exactly 100 the RemoteViews notification is replaced by the finished one
                    // before installing. Below 100 the same RemoteViews bar and text are updated
                    // and re-posted under id 0.
                    if (progress == 100) {
                        showNotification("finish");
                        notificationManager.notify(0, notification);
                        installApk();
                    } else {
                        notificationView.setProgressBar(R.id.progressbar, 100, progress, false);
                        notificationView.setTextViewText(R.id.name, progress + "%");
                        notificationManager.notify(0, notification);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every notify in this class uses id 0, so this clears whichever notification form is
        // showing.
        notificationManager.cancel(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the process dies before onHandleIntent returns, the intent is delivered again.
        setIntentRedelivery(true);
        File jiongDownFilePath = new File(Environment.getExternalStorageDirectory(), "download");
        if (!jiongDownFilePath.exists()) {
            // mkdirs' result is not checked; if the folder cannot be made, opening the output
            // stream later fails and is logged as an IOException.
            jiongDownFilePath.mkdirs();
        }
        // Fixed file name, so each download overwrites the previous file.
        apkFile = new File(jiongDownFilePath, "易行.apk");

        HandlerThread handlerThread = new HandlerThread("updateAppService");
        handlerThread.start();
        // Messages and the posted download runnable all run on this thread, away from the main
        // thread and the IntentService worker.
        handler = new UpdateHandler(handlerThread.getLooper());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Built here so that onHandleIntent can post the in-progress notification right away.
        showNotification(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        apkUrl = intent.getStringExtra(apkUrlExtraKey);
        notificationManager.notify(0, notification);
        Toast.makeText(this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
        // startDownload only queues work, so this method returns before the download ends.
        startDownload();
    }


    /**
     * "finish" selects the dismissible completed form. Any other value, including null, builds a
     * fresh progress form with its bar at 0; both forms replace the notification field.
     */
    private void showNotification(String finish) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        long when = System.currentTimeMillis();
        PendingIntent updatePendingIntent;
        if (!TextUtils.isEmpty(finish) && finish.equals("finish")) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            updatePendingIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the finished notification opens the installer and removes the notification.
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setWhen(when);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("下载完成");
            builder.setContentText("易行.apk 已下载完毕");
            builder.setContentIntent(updatePendingIntent);
            notification = builder.build();
        } else {
            notificationView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
            notificationView.setProgressBar(R.id.progressbar, 100, 0, false);
            notificationView.setTextViewText(R.id.name, "正在下载易行 ...");
            Intent mainIntent = new Intent(this, MainTabActivity.class);
            // Tapping during the download brings MainTabActivity forward, reusing an existing
            // instance on top of the task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            updatePendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContent(notificationView);
            builder.setWhen(when);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setTicker("开始下载");
            builder.setContentIntent(updatePendingIntent);
            notification = builder.build();
        }
    }

    private void startDownload() {
        // Queued before the runnable, so the bar is reset to 0 before any download progress.
        Message startMsg = handler.obtainMessage();
        startMsg.what = 223;
        startMsg.arg1 = 0;
        handler.sendMessage(startMsg);
        handler.post(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    // getContentLength returns -1 when the length is unknown, so anything below 1
                    // aborts before the file is opened.
                    int totalSize = connection.getContentLength();
                    if (totalSize < 1) {
                        CustomToast.createToast(UpdateAppService.this, "更新包下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream outputStream = new FileOutputStream(apkFile);
                    int downloadSize = 0;
                    byte[] buffer = new byte[1024];
                    int readSize;
                    int curProgress = 0;
                    int lastProgress = 0;
                    while ((readSize = inputStream.read(buffer)) > 0) {
                        downloadSize += readSize;
                        // The percentage is float-scaled, then truncated: for example, 30,720 of
                        // 102,400 bytes gives 0.3 × 100 = 30.
                        curProgress = (int) (((float) downloadSize / totalSize) * 100.0F);
                        // 每下载3%通知一次
                        if (curProgress == 100 || curProgress >= lastProgress + 3) {
                            Message progressMsg = handler.obtainMessage();
                            progressMsg.what = 223;
                            progressMsg.arg1 = curProgress;
                            handler.sendMessage(progressMsg);
                            lastProgress = curProgress;
                        }
                        outputStream.write(buffer, 0, readSize);
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (MalformedURLException e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                }
            }
        });
    }
}
