/*
 * Hands out a LocalBinder that returns the running service. When Settings.foreground is set, the
 * service goes into the foreground on creation with a low-importance ongoing notification under
 * Settings.notificationId, and it removes that notification on destroy. CoreWebService binds it
 * with auto-create and unbinds as soon as the binder arrives, so creation and destruction follow
 * that short binding unless something else keeps the service alive.
 */
package cn.velviren.netty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class BootService extends Service {

    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * getService is package-private and returns the service object itself, so a client in the same
     * package can call the service directly once bound.
     */
    public class LocalBinder extends Binder {
        BootService getService() {
            return BootService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Settings.foreground) {
            startForeground(Settings.notificationId, createNotification("正在运行"));
        }
    }

    private Notification createNotification(String message) {
        // The channel id is the package name's hash code as a decimal string. The other services
        // in this package build it the same way, so they all post to one channel.
        String CHANNEL_ID = "" + getPackageName().hashCode();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The app_name string is looked up by name at run time and serves as both the channel name
        // and the title.
        int id = getResources().getIdentifier("app_name", "string", getPackageName());
        NotificationCompat.Builder build;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(id), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            build = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            build = new NotificationCompat.Builder(this, CHANNEL_ID);

        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            build.setShowWhen(true);
        build.setOngoing(true);
        build.setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
        build.setContentText(message);
        build.setContentTitle(getString(id));
        // Tapping the notification sends a broadcast with this package-scoped action instead of
        // opening an activity. Request code 0 with FLAG_UPDATE_CURRENT reuses a single
        // PendingIntent across rebuilds.
        String action = getPackageName() + ".ACTION.NOTIFICATION.CLICK";

        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
        build.setContentIntent(contentIntent);
        return build.build();
    }

    @Override
    public void onDestroy() {
        if (Settings.debug) {
            System.err.println("--bootService----onDestroy---");
        }
        // Passing true also removes the notification posted in onCreate.
        stopForeground(true);
        super.onDestroy();
    }
}
