/*
 * Runs the download engine inside a foreground service and relays its events to the app's UI.
 * onCreate sets up a DownloadManagerPro with this service as its listener and posts the ongoing
 * notification. That notification's Exit button sends ACTION_EXIT back to onStartCommand. Listener
 * callbacks turn engine events into local broadcasts on the NOTIFICATION action, each marked by
 * one boolean extra, and a completed download also triggers a media rescan and a notification
 * update. Bound clients reach the instance through MyLocalBinder, and a lost connection is retried
 * while a network is up, using a retry counter shared by all tasks.
 */
package com.alpha.easydownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.golshadi.majid.core.DownloadManagerPro;
import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

public class Service1 extends Service implements DownloadManagerListener {
    /**
     * Action used by every local broadcast sent here; receivers tell the kinds apart by which of
     * the boolean extras named below is set.
     */
    public static final String NOTIFICATION = "com.alpha.anydownload.Main.receiver";
    public static final String PROGRESSCHANGE="progressChange";
    public static final String REFRESHDOWNLOADS="refreshAll";
    public static final String EXIT="exit";
    /**
     * Put on the intent behind the notification's Exit button; onStartCommand compares the
     * incoming action against it.
     */
    public static String ACTION_EXIT="com.alpha.service1.action.exit";
    String NOTIFICATION_CHANNEL_ID="4655";
    DownloadManagerPro dm;
    /**
     * Reconnect attempts made by connectionLost since the last progress callback; one counter for
     * all tasks, reset to zero in sendProgressChange.
     */
    int retryCount=0;
    /**
     * Id of the foreground notification; calling notify with the same id replaces that
     * notification instead of adding another.
     */
    private static final int ONGOING_NOTIFICATION = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        dm =new DownloadManagerPro(getApplicationContext());
        // Registers this service as the DownloadManagerListener, so engine events arrive through
        // the callbacks below.
        dm.init("EasyDownload/",12,this);
        showNotification();
        Log.i("Sercive1","created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the Exit action does work: running tasks are paused first, then the notification is
        // removed and the service stops, and last the UI is told through sendExit.
        if(intent.getAction()!=null && intent.getAction().equals(ACTION_EXIT)) {
            // remove notification and stop foreground service
            pauseAll();
            stopForeground(true);
            stopSelf();
            sendExit();
            Log.i("ACTION_EXIT","Received ACTION_EXIT");
        }
        // With START_NOT_STICKY the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    void pauseAll(){
        try {
            // Pauses every task in state 2, the state getStatusIcon shows as downloading; any
            // exception is printed and swallowed so the exit steps still run.
            for (ReportStructure structure:dm.downloadTasksInSameState(2))dm.pauseDownload(structure.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void sendExit() {
        Intent intent = new Intent(Service1.NOTIFICATION);
        // Receivers see EXIT set to true on the shared NOTIFICATION action.
        intent.putExtra(EXIT, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Binder handed to bound clients: getService gives them this service instance, and
     * resetNotification restores the default running text.
     */
    public class MyLocalBinder extends Binder {
        Service1 getService() {
            // Return this instance of Service so clients can call public methods
            return Service1.this;
        }
        void resetNotification(){
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as the foreground notification, so this replaces a "downloads
            // completed" text with the running text.
            mNotificationManager.notify(ONGOING_NOTIFICATION,getMyActivityNotification("EasyDownload is running"));
        }
    }

    private final IBinder myBinder = new MyLocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return myBinder;
    }

    private void showNotification() {
        // From Android O a notification needs a registered channel, so the channel is created
        // before startForeground posts with NOTIFICATION_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = "running_backgrung";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(ONGOING_NOTIFICATION, getMyActivityNotification("EasyDownload is running"));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        dm.dispose();
        dm=null;
        Log.i("Sercive1","destroyed");
    }


    void reScanTask(long taskId){
        ReportStructure structure=dm.singleDownloadStatus((int) taskId);
        // Only tasks in state 5 are rescanned, and an unknown id that gives null is ignored; the
        // long id is narrowed to int for the engine.
        if(structure==null || structure.state!=5)return;
        Util.reScan(structure.saveAddress,this);
    }


    /**
     * Tapping the notification opens Main in a fresh task, and its Exit action sends ACTION_EXIT
     * to this service for onStartCommand to handle.
     */
    private Notification getMyActivityNotification(String text){
        // The PendingIntent to launch our activity if the user selects this notification
        Intent newIntent = new Intent(this, Main.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, newIntent, 0);
        Intent exit=new Intent(this, Service1.class);
        exit.setAction(ACTION_EXIT);
        PendingIntent actionExit=PendingIntent.getService(this, 0, exit,0);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        return new NotificationCompat.Builder(this)
                .setContentTitle(text)
                .setTicker(text)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(Bitmap.createScaledBitmap(bm,128,128,false))
                .setContentIntent(contentIntent)
                .setOngoing(true).setChannelId(NOTIFICATION_CHANNEL_ID)
                .addAction(android.R.drawable.ic_lock_power_off, "Exit",actionExit)
                .build();
    }
    void updateNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The text counts the manager's last completed downloads, so three give "3 downloads
        // completed"; the same id replaces the current notification.
        mNotificationManager.notify(ONGOING_NOTIFICATION, getMyActivityNotification(dm.lastCompletedDownloads().size()+" downloads completed"));
     }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /*  DownloadManagerListener Implementing  */
    @Override
    public void OnDownloadStarted(long taskId) {
        Log.i("OnDownloadStarted",""+taskId);
        sendRefreshAll();
    }
    @Override
    public void OnDownloadPaused(long taskId) {
        Log.i("OnDownloadPaused",""+taskId);
        sendRefreshAll();
    }
    @Override
    public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
        Log.i("onDownloadProcess",percent+"% id"+taskId);
        // Sends the task id and percent to the UI; sendProgressChange also resets the retry
        // counter.
        sendProgressChange(taskId,percent);
    }
    @Override
    public void OnDownloadFinished(long taskId) {
        sendRefreshAll();
        Log.i("OnDownloadFinished",""+taskId);
    }
    @Override
    public void OnDownloadRebuildStart(long taskId) {
        Log.i("OnRebuildStart",""+taskId);
    }
    @Override
    public void OnDownloadRebuildFinished(long taskId) {
        Log.i("OnRebuildFinished",""+taskId);
    }
    @Override
    public void OnDownloadCompleted(long taskId) {
        Log.i("OnDownloadCompleted",""+taskId);
        // Steps run in order: UI refresh, then the media scanner for the finished file, then the
        // completed count in the notification.
        sendRefreshAll();
        reScanTask(taskId);
        updateNotification();
    }

    @Override
    public void connectionLost(long taskId) {
        Log.i("connectionLost",""+taskId);
        sendRefreshAll();
        // Restarts the task only while a network is connected and fewer than five retries have
        // happened since the last progress. For example, five losses in a row with no progress
        // between them leave the sixth unretried. Start errors are printed and dropped.
        if(isNetworkAvailable() && retryCount<5){
            try {
                retryCount++;
                dm.startDownload((int) taskId);
            }catch (Exception e) {e.printStackTrace();}
        }
    }

    private void sendRefreshAll() {
        Intent intent = new Intent(Service1.NOTIFICATION);
        intent.putExtra(REFRESHDOWNLOADS, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendProgressChange(long taskId, double percent) {
        Intent intent = new Intent(Service1.NOTIFICATION);
        intent.putExtra(PROGRESSCHANGE, true);
        intent.putExtra("taskId", taskId );
        intent.putExtra("percent", percent );
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // After any progress report, connectionLost again has five retries available.
        retryCount=0;
    }
}
