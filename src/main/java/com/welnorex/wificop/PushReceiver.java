/*
 * Receives push broadcasts and parses their JSON payload. Unless the payload is marked as
 * background, it shows a notification that opens MainActivity, with the payload's fields as
 * extras. onPushReceive stores the incoming intent in pushIntent before calling handlePushData.
 * This order matters because showNotification copies that intent's extras and needs pushIntent to
 * be set first.
 */
package com.welnorex.wificop;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnorex.storage.Notifier;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

    private final String TAG = PushReceiver.class.getSimpleName();
    private Notifier notifier;
    private Intent pushIntent;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The library's default push handling runs first, before this class parses anything.
        super.onPushReceive(context, intent);
        if (intent == null) {
            return;
        }
        try {
            // The payload is the JSON string in the com.parse.Data extra. If it is malformed, the
            // error is logged and the push is ignored.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            Log.e(TAG, "Push received: " + json);
            pushIntent = intent;
            handlePushData(context, json);
        } catch (JSONException e) {
            Log.e(TAG, "Push message json exception: " + e.getMessage());
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    private void handlePushData(Context context, JSONObject json) {
        try {
            // All seven keys are required. If any is missing, getBoolean or getString throws and
            // no notification is shown.
            boolean is_background = json.getBoolean("is_background");
            JSONObject data = json.getJSONObject("data");
            String title = data.getString("title");
            String message = data.getString("message");
            String link = data.getString("link");
            String autolink = data.getString("autolink");
            String linktype = data.getString("linktype");

            // Background pushes are parsed but produce no visible notification here.
            if (!is_background) {

                showNotification(context, title, message, link, autolink, linktype,
                        new Intent(context, MainActivity.class));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Push message json exception: " + e.getMessage());
        }
    }

    private void showNotification(Context context, String title, String message, String link,
                                  String autolink, String linktype, Intent intent) {
        // A new Notifier is built for each notification.
        notifier = new Notifier(context);
        // All original push extras are copied first, so the named extras below overwrite any
        // extras with the same key.
        intent.putExtras(pushIntent.getExtras());
        intent.putExtra("push", true);
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (message != null) {
            intent.putExtra("message", message);
        }
        if (link != null) {
            intent.putExtra("link", link);
        }
        if (autolink != null) {
            intent.putExtra("autolink", autolink);
        }
        if (linktype != null) {
            intent.putExtra("linktype", linktype);
        }
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK makes
        // MainActivity start in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifier.showNotification(title, message, intent);
    }

}
