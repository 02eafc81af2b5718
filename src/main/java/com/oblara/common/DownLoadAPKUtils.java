/*
 * Started service that downloads an update APK over HTTP, shows progress in a notification and
 * hands the finished file to the system installer. onStartCommand reads the URL from the "path"
 * extra, has FileUtil clear and recreate the target file, then builds the notification and starts
 * a worker thread. The thread streams the response into FileUtil.updateFile, redraws the
 * notification in 10-percent steps, and posts DOWN_OK or DOWN_ERROR to a Handler on the main
 * thread. The handler launches the installer or reports failure, then stops the service.
 * createNotification must run before any progress or result update, since those reuse its
 * notification fields.
 */
package com.oblara.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.oblara.Activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadAPKUtils extends Service {

    private Notification notification;   //通知
    private NotificationManager notificationManager;  //通知管理是
    private RemoteViews contentView;   //通知上显示进度条
    /*定义进度条更新*/
    private static final int DOWN_ERROR = 0;
    /**
     * The message.what values that DownLoadThread posts to handler.
     */
    private static final int DOWN_OK = 1;

    private PendingIntent pendingIntent;

    /**
     * Used only on API 26 and above; the notification must carry the same id that was given to the
     * created channel.
     */
    private String channelID = "DownLoadChannelID";     //通知渠道ID
    private String channelName = "DownLoadChannelName"; //通知渠道名
    /**
     * 保存下载url
     */
    private static String down_url; //下载连接

    /**
     * 定义每次更新进度
     */
    private static final int down_step_custom = 10;
    /**
     * 标识当前更新的进度
     */
    private int updateCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: a bindService call gets no binder.
        return null;                //开启服务，不返回任何服务状态
    }

    /**
     * 开启Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; without an intent there is no URL, so the
        // service stops instead of downloading.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        /* 获取传递过来的url*/
        down_url = intent.getStringExtra("path");

        // deleteFile and createFile both recompute FileUtil.updateDir and updateFile, and
        // createFile sets isCreateFileSucess, which the next line reads; the order must stay
        // delete, then create, then check.
        FileUtil.deleteFile(Define.APP_DIR);    //先删除已下载的apk文件
        FileUtil.createFile(Define.APP_DIR);            //创建放置apk文件的文件夹
        // False when external storage is not mounted or the empty file cannot be created; then a
        // toast is shown and the service stops without any notification.
        if (FileUtil.isCreateFileSucess) {                        //文件夹创建成功，开启状态栏进度显示和开启线程下载
            createNotification();
            createThread();
        } else {
            /*弹出文件不存在信息*/
            Toast.makeText(DownLoadAPKUtils.this, R.string.sdcannotuse, Toast.LENGTH_SHORT).show();
            stopSelf();
        }
        // Falls back to the base Service's restart mode, which is why a later restart may deliver
        // the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 线程来下载apk
     */
    public void createThread() {
        new DownLoadThread().start();
    }

    /**
     * Runs the blocking network and file I/O off the main thread and reports only through handler;
     * a zero-byte result counts as failure, and so does any exception.
     */
    private class DownLoadThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            try {

                long downloadSize = downloadUpdateFile(down_url,
                        FileUtil.updateFile.toString());
                if (downloadSize > 0) {
                    // 下载成功
                    message.what = DOWN_OK;
                    handler.sendMessage(message);
                } else {
                    message.what = DOWN_ERROR;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = DOWN_ERROR;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * 处理完成状态栏下载  或者失败
     */

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OK:
                    // isLowVersion is true on API 23 and below, where a plain file URI can be
                    // handed to the installer; newer releases refuse file URIs passed to other
                    // apps, so the else branch uses a FileProvider content URI.
                    if (Env.isLowVersion()) {
                        //调用系统的安装方法
                        Uri uri = Uri.fromFile(FileUtil.updateFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK is required because the activity is started from an application
                        // context rather than an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        getApplication().startActivity(intent);
                        // 停止服务
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification(getString(R.string.downloadsucc));
                        notificationManager.notify(R.layout.notification_item, notification);
                        stopSelf();
                    } else {
                        File file = FileUtil.updateFile;
                        // The authority is the package name plus .fileprovider; it must match a
                        // FileProvider declared for this app whose paths cover the files
                        // directory, or getUriForFile fails.
                        String authority = DownLoadAPKUtils.this.getApplicationContext().getPackageName()+".fileprovider";
                        Uri uriForFile = FileProvider.getUriForFile(getApplicationContext(), authority, file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Grants the installer read access to the content URI, which it could not
                        // open otherwise.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                        getApplication().startActivity(intent);
                        // 停止服务
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification(getString(R.string.downloadsucc));
                        notificationManager.notify(R.layout.notification_item, notification);
                        stopSelf();
                    }
                    break;
                // notification() reposts the notification itself, so no separate notify call is
                // needed; the text shows the last progress step that was reached.
                case DOWN_ERROR:
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification(getString(R.string.downloadfail));
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    public void createNotification() {
        /* 创建Notification的实例*/
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above a channel must exist before posting, so it is created first;
        // creating a channel whose id already exists does not add a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){  //Android8.0适配
            NotificationChannel channel = new NotificationChannel(channelID,channelName,NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
            // This branch sets no ongoing flag and no initial progress bar, unlike the branch for
            // older releases; notification() fills in the bar on the first update.
            notification = new Notification.Builder(this).setContent(contentView)
                    .setContentTitle(getResources().getString(R.string.startdownload))
                    .setSmallIcon(R.drawable.icon)
                    .setChannelId(channelID)
                    .build();
            // The layout id doubles as the notification id, so every later notify with it replaces
            // this notification instead of adding another.
            notificationManager.notify(R.layout.notification_item,notification);

        }else{  //Android8.0以下的适配
            // On older releases the notification is marked ongoing while downloading, and the bar
            // starts at 0 of 100.
            notification = new Notification(R.drawable.icon,
                    getResources().getString(R.string.startdownload),
                    System.currentTimeMillis());
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            /* 使用自定义下载栏*/
            contentView = new RemoteViews(getPackageName(),
                    R.layout.notification_item);
            contentView.setTextViewText(R.id.notificationTitle,
                    getResources().getString(R.string.startdownload));
            contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
            notification.contentView = contentView;
            notificationManager.notify(R.layout.notification_item, notification);
        }

    }

    /**
     * 下载的Url和文件名字
     */
    public long downloadUpdateFile(String down_url, String file) throws Exception {
        // Streams the URL into file, overwriting it, and returns the number of bytes written;
        // connection and I/O errors propagate to DownLoadThread, which turns them into DOWN_ERROR.
        int down_step = down_step_custom;// 提示step
        int totalSize;// 文件总大小
        int downloadCount = 0;// 已经下载好的大小
        // updateCount is an instance field because notification() reads it to draw the bar;
        // resetting it makes a new download start from 0.
        updateCount = 0;// 已通知的下载进度百分比
        InputStream inputStream = null;
        OutputStream
                outputStream = null;

        URL url = new URL(down_url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url
                .openConnection();
        // These 5000 ms limits apply to connecting and to each wait for data, not to the whole
        // download; a stalled read throws SocketTimeoutException.
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setReadTimeout(5000);
        try {
        // 获取下载文件的size
        totalSize = httpURLConnection.getContentLength();
        inputStream = httpURLConnection.getInputStream();
        // 参数2:是否追加代替覆盖
        outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉
        // read may fill less than the 1 KB buffer, so only readsize bytes are written each time.
        byte buffer[] = new byte[1024];
        int readsize = 0;
        while ((readsize = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readsize);
            // downloadCount is an int, so the cast to long in the check below keeps downloadCount
            // * 100 from overflowing once more than 21,474,836 bytes have arrived.
            downloadCount += readsize;// 时时获取下载到的大小
            /*为了防止频繁的通知导致应用吃紧，百分比增长10才通知一次*/
            if (updateCount == 0
                    || ((long) downloadCount * 100 / totalSize - down_step) >= updateCount) {
                // Example with totalSize 1000: the first chunk always moves updateCount to 10; it
                // moves to 20 once downloadCount * 100 / 1000 - 10 >= 10, which is at 200 bytes.
                // The figure shown therefore moves in tens and rises by at most one step per chunk
                // read.
                updateCount += down_step;
                Log.e("DownLoadAPK", "updateCount==" + updateCount);
                // 改变通知UI界面
                notification(getString(R.string.apkdownloading));

            }
        }
        } finally {
            // Runs whether the loop finishes or throws; the nested try still closes the output
            // file if closing the input stream throws.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        return downloadCount;
    }

    /**
     * Writes infoString followed by the current updateCount and a percent sign into the custom
     * view, then reposts under the same id. It relies on createNotification having set
     * contentView, notification and notificationManager, and it is called from both the worker
     * thread and the handler.
     */
    private void notification(String infoString) {
        contentView.setTextViewText(R.id.notificationTitle, infoString
                + updateCount + "%");
        contentView.setProgressBar(R.id.notificationProgress, 100, updateCount,
                false);
        notification.contentView = contentView;
        notificationManager.notify(R.layout.notification_item, notification);
    }


}
