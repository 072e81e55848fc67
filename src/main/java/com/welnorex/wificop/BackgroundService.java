/*
 * Runs one Wi-Fi scan per start command and then stops itself. onStartCommand starts the scan on a
 * new thread only when no scan is running, Wi-Fi is connected and a LAN IP is known; otherwise it
 * stops at once. The scan listener saves the results in the device store and counts unnamed
 * devices other than this phone. If there are any, it posts a notification that opens
 * MainActivity.
 */
package com.welnorex.wificop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.welnorex.engine.NetUtil;
import com.welnorex.engine.ScanResultListener;
import com.welnorex.engine.WifiScanner;
import com.welnorex.storage.AppHelper;
import com.welnorex.storage.DeviceStore;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class BackgroundService extends Service {

    /**
     * Set in onCreate, which the platform runs before onStartCommand, so the listener and helpers
     * get a non-null context.
     */
    Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        appContext = this;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!WifiScanner.getInstance(appContext).scanning
                && NetUtil.isWifiConnected(appContext)
                && !AppHelper.isEmpty(NetUtil.getLanIp(appContext))) {
            WifiScanner wifiScanner = WifiScanner.getInstance(appContext);
            wifiScanner.setListener(new ScanResultListener() {
                @Override
                public void onScanResults(List<Hashtable> data) {
                    // Example: one entry for this phone, one named device and one entry with
                    // neither key give a count of 1.
                    int count = 0;
                    for (Hashtable ht : data) {
                        // Count unnamed devices other than this one
                        if (ht.get("me") == null) {
                            if (ht.get("name") == null) {
                                count++;
                            }
                        }
                    }
                    // Results are saved before the count check, so the store is updated even when
                    // the count is 0.
                    DeviceStore ds = DeviceStore.getInstance(appContext);
                    ds.updateDevices(data);
                    if (count > 0) {
                        NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification noti = new Notification(R.drawable.ic_launcher, "پلیس وای فای ", System.currentTimeMillis());
                        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // Sound, lights and vibration apply only from 08:00 on. At 07:30
                        // HOUR_OF_DAY is 7, so flags become 0 and the alert is silent.
                        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 8) {
                            noti.sound = sound;
                            noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                            // Waits 500 ms, vibrates for 500 ms, then pauses for 500 ms.
                            noti.vibrate = new long[]{500, 500, 500};
                        } else {
                            noti.flags = 0;
                        }
                        // The word form at the end depends on count: one form below 2, the other
                        // form otherwise.
                        String msgString = AppHelper.toPersianDigits("" + count) + " دستگاه ناشناس از وای فای شما استفاده " + ((count < 2) ? "میکند" : "میکنند");

                        Intent notificationIntent = new Intent(appContext, MainActivity.class);
                        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
                        noti.setLatestEventInfo(appContext,
                                "پلیس وای فای  - هشدار",
                                msgString,
                                contentIntent);
                        // The fixed id 1 replaces any earlier alert instead of stacking another.
                        mNotifyMgr.notify(1, noti);
                    }
                    // Called inside the listener, so the service ends only after the scan results
                    // arrive.
                    stopSelf();
                }
            });
            // The scanner is a Runnable. Running it on its own thread keeps the scan off the main
            // thread.
            Thread t = new Thread(wifiScanner);
            t.start();
        } else {
            stopSelf();
        }

        // START_STICKY is returned on both paths, even right after stopSelf.
        return Service.START_STICKY;
    }

}
