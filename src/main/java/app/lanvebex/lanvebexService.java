/*
 * Other code drives this service only through its static fields: enabled, serverName, ExpireAt and
 * closeApp are read each tick, and timerStr is written for others to show. The loop runs on the
 * main looper once a second. onStartCommand creates a low-importance channel on Android O and
 * later and starts the loop once per instance. START_STICKY asks the system to restart the service
 * after a kill.
 */
package app.lanvebex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

/**
 * While enabled (the VPN is connected) counts the connection time into timerStr once a second and keeps
 * notification 2 with the server, that time and the days left; stops itself once closeApp is set while not enabled.
 */
public class lanvebexService extends Service {
    public static String serverName = "";
    public static String ExpireAt = "";
    public static String timerStr = "00:00:00";
    public static boolean enabled;
    public static boolean closeApp;

    private static final String CHANNEL = "connection";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;
    private long mSeconds;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (enabled) {
                // Example: mSeconds 3725 gives 01:02:05. The value shown is taken before the
                // increment, so the first tick shows 00:00:00. Hours do not wrap, so past 99 hours
                // the first field grows to three digits.
                timerStr = String.format("%02d:%02d:%02d", mSeconds / 3600, mSeconds / 60 % 60, mSeconds % 60);
                mSeconds++;
                // Reusing id 2 replaces the notification each tick instead of stacking new ones,
                // and setOngoing stops the user from swiping it away.
                manager.notify(2, new NotificationCompat.Builder(lanvebexService.this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_lock_lock)
                        .setContentTitle(serverName)
                        .setContentText(timerStr + "  " + ExpireAt)
                        .setOngoing(true)
                        .build());
            } else {
                // Any tick while disabled zeroes the count, so the next connection starts again
                // from 00:00:00.
                mSeconds = 0;
                timerStr = "00:00:00";
                manager.cancel(2);
                if (closeApp) {
                    stopSelf();
                    // Returns before reposting, so the loop ends together with the service.
                    return;
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mRunning prevents a second loop on repeat starts, which only return START_STICKY.
        if (!mRunning) {
            mRunning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            mTick.run();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending tick so that no callback runs after the service is destroyed.
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
