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
    public static String apkUrlExtraKey = UpdateAppService.class.getName() + "key_apk_url";
    private String className = getClass().getSimpleName();
    private UpdateHandler handler;
    Notification notification;
    RemoteViews notificationView;
    private NotificationManager notificationManager;
    private File apkFile;
    private String apkUrl = "";
    private Context context = this;

    public UpdateAppService() {
        super("UpdateAppService");
    }

    private final class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 223:
                    int progress = msg.arg1;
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
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager.cancel(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIntentRedelivery(true);
        File jiongDownFilePath = new File(Environment.getExternalStorageDirectory(), "download");
        if (!jiongDownFilePath.exists()) {
            jiongDownFilePath.mkdirs();
        }
        apkFile = new File(jiongDownFilePath, "易行.apk");

        HandlerThread localHandlerThread = new HandlerThread("updateAppService");
        localHandlerThread.start();
        handler = new UpdateHandler(localHandlerThread.getLooper());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        showNotification(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        apkUrl = intent.getStringExtra(apkUrlExtraKey);
        notificationManager.notify(0, notification);
        Toast.makeText(this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
        startDownload();
    }


    private void showNotification(String finish) {
        NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);
        long when = System.currentTimeMillis();
        PendingIntent updatePendingIntent;
        if (!TextUtils.isEmpty(finish) && finish.equals("finish")) {
            Intent localIntent2 = new Intent(Intent.ACTION_VIEW);
            localIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent2.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            updatePendingIntent = PendingIntent.getActivity(this, 0, localIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            localBuilder.setAutoCancel(true);
            localBuilder.setOngoing(false);
            localBuilder.setWhen(when);
            localBuilder.setSmallIcon(R.drawable.ic_launcher);
            localBuilder.setContentTitle("下载完成");
            localBuilder.setContentText("易行.apk 已下载完毕");
            localBuilder.setContentIntent(updatePendingIntent);
            notification = localBuilder.build();
        } else {
            notificationView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
            notificationView.setProgressBar(R.id.progressbar, 100, 0, false);
            notificationView.setTextViewText(R.id.name, "正在下载易行 ...");
            Intent localIntent1 = new Intent(this, MainTabActivity.class);
            localIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            localIntent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            updatePendingIntent = PendingIntent.getActivity(this, 0, localIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            localBuilder.setContent(notificationView);
            localBuilder.setWhen(when);
            localBuilder.setAutoCancel(false);
            localBuilder.setOngoing(true);
            localBuilder.setSmallIcon(R.drawable.ic_launcher);
            localBuilder.setTicker("开始下载");
            localBuilder.setContentIntent(updatePendingIntent);
            notification = localBuilder.build();
        }
    }

    private void startDownload() {
        Message msg1 = handler.obtainMessage();
        msg1.what = 223;
        msg1.arg1 = 0;
        handler.sendMessage(msg1);
        handler.post(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection localHttpURLConnection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    int totalSize = localHttpURLConnection.getContentLength();
                    if (totalSize < 1) {
                        CustomToast.createToast(UpdateAppService.this, "更新包下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    localHttpURLConnection.connect();
                    InputStream localInputStream = localHttpURLConnection.getInputStream();
                    FileOutputStream localFileOutputStream = new FileOutputStream(apkFile);
                    int downloadSize = 0;
                    byte[] arrayOfByte = new byte[1024];
                    int readSize;
                    int curProgress = 0;
                    int lastProgress = 0;
                    while ((readSize = localInputStream.read(arrayOfByte)) > 0) {
                        downloadSize += readSize;
                        curProgress = (int) (((float) downloadSize / (float) totalSize) * 100.0F);
                        // 每下载3%通知一次
                        if (curProgress == 100 || curProgress >= lastProgress + 3) {
                            Message localMessage = handler.obtainMessage();
                            localMessage.what = 223;
                            localMessage.arg1 = curProgress;
                            handler.sendMessage(localMessage);
                            lastProgress = curProgress;
                        }
                        localFileOutputStream.write(arrayOfByte, 0, readSize);
                    }
                    localFileOutputStream.close();
                    localInputStream.close();
                } catch (MalformedURLException e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                }
            }
        });
    }
}
