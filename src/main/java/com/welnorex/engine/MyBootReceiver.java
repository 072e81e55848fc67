/*
 * On every broadcast it receives, decides whether this is a test device and, if so, schedules
 * MainActivity's alarm; pending web messages are sent either way. A stored "pro" setting of
 * exactly three dash-separated parts that contains a decrypted resource string followed by a dash
 * marks a test device; otherwise MainActivity.isTestDevice decides.
 */
package com.welnorex.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnorex.storage.AppHelper;
import com.welnorex.storage.DeviceStore;
import com.welnorex.webmsg.WebMsgSender;
import com.welnorex.wificop.MainActivity;
import com.welnorex.wificop.R;

public class MyBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isTest = false;
        String v = DeviceStore.getInstance(context).getSetting("pro");
        if (v != null && !v.equals("")) {
            String str[] = v.split("-");
            if (str.length == 3)
                isTest = v.contains(AppHelper.getDecryptedString(R.string.byk) + "-");
        }
        if (!isTest)
            isTest = MainActivity.isTestDevice(context);
        if (isTest)
            MainActivity.scheduleAlarm(context);
        WebMsgSender.sendPending(context);
    }
}
