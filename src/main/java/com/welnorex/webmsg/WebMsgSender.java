/*
 * Sends each stored message as a UTF-8 POST on a new background thread and drops it from the store
 * once its server answers 2xx. Any other answer, or an exception, leaves the message for the next
 * call, and one failure doesn't stop the rest.
 */
package com.welnorex.webmsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts the pending web messages kept in the SharedPreferences file "webmsg" (key: the URL to
 * POST to, value: the body). A message stays pending until its server answers 2xx.
 */
public class WebMsgSender {

    public static void sendPending(Context context) {
        final SharedPreferences pending = context.getSharedPreferences("webmsg", Context.MODE_PRIVATE);
        // The network work runs off the caller's thread, since Android rejects network calls on
        // the main thread; sendPending returns before any message is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, ?> msg : pending.getAll().entrySet()) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(msg.getKey()).openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        // String.valueOf sends a value that isn't a String as its text.
                        out.write(String.valueOf(msg.getValue()).getBytes("UTF-8"));
                        out.close();
                        int code = conn.getResponseCode();
                        conn.disconnect();
                        // For example, 204 removes the message, while 301 or 500 keeps it.
                        if (code >= 200 && code < 300)
                            pending.edit().remove(msg.getKey()).commit();
                    } catch (Exception ex) {
                        Log.e("WebMsgSender", "error", ex);
                    }
                }
            }
        }).start();
    }
}
