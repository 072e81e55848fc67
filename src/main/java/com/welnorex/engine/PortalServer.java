/*
 * Runs a small HTTP server on port 8080 where a visitor registers a device name with a shared
 * password. A valid submission stores the name in the static clients table under the caller's
 * http-client-ip header and notifies the listener; other requests get the entry form or an error
 * page. A single static instance is run on its own thread by start and shut down by stop, and the
 * password and clients are static, so start and serve share them.
 */
package com.welnorex.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnorex.engine.http.HttpMethod;
import com.welnorex.engine.http.HttpResponse;
import com.welnorex.engine.http.HttpServerBase;
import com.welnorex.engine.http.HttpSession;
import com.welnorex.engine.http.ResponseException;
import com.welnorex.engine.http.ResponseStatus;
import com.welnorex.storage.AppHelper;
import com.welnorex.wificop.MyApp;
import com.welnorex.wificop.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PortalServer extends HttpServerBase implements Runnable {

    public static Context appContext;
    /**
     * Keyed by the http-client-ip header value; Hashtable takes no null keys or values, so that
     * header must be present when a name is stored.
     */
    public static Hashtable<String, String> clients = new Hashtable<>();
    public static Thread serverThread;
    static PortalServer instance = new PortalServer();
    private static ClientListener listener;
    /**
     * Set only by start; because an empty submitted password is refused, a null or empty password
     * here lets no client register.
     */
    private static String password;

    public PortalServer() {
        super(8080);
    }

    public static void setListener(ClientListener listener) {
        PortalServer.listener = listener;
    }

    @Override
    public HttpResponse serve(HttpSession session) {
        HttpMethod method = session.getMethod();
        String uri = session.getUri();
        System.out.println(method + " '" + uri + "' ");

        // Page prologue; the body is laid out right-to-left when the app language is fa.
        String msg = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body style='"
                + (MyApp.getLanguage().equals("fa") ? "direction:rtl; " : "")
                + "text-align:center; font-family:tahoma'>\n";
        msg += AppHelper.drawableToImgTag(appContext, R.drawable.logo2);
        msg += "<br>";

        Map<String, String> parms = session.getParms();
        Map<String, String> files = new HashMap<String, String>();
        // Only PUT and POST bodies are parsed; an IO failure becomes a 500 plain-text reply and a
        // ResponseException keeps its own status and message.
        if (HttpMethod.PUT.equals(method) || HttpMethod.POST.equals(method)) {
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                return new HttpResponse(ResponseStatus.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new HttpResponse(re.getStatus(), "text/plain", re.getMessage());
            }
        }

        String dname = AppHelper.toSafeString(parms.get("dname"));
        String pwd = AppHelper.toSafeString(parms.get("pwd"));

        // With no name given, the form is shown and posts back to the same path.
        if (dname.equals("")) {
            msg += "<form action='?' method='post'>\n"
                    + "  <p>" + AppHelper.getString(R.string.choose_name) + ": <br>"
                    + "<input type='text' name='dname'>" + "<br><br> " + AppHelper.getString(R.string.pwd) + ": <br><input type='password' name='pwd'></p><br>"
                    + "<input type='submit' value='" + AppHelper.getString(R.string.submit) + "'>\n"
                    + "</form>\n";
        } else {
            if (!pwd.equals("") && pwd.equals(password)) {
                String key = session.getHeaders().get("http-client-ip");
                clients.put(key, parms.get("dname"));
                if (listener != null)
                    listener.onClientAdded(clients, key);
                // The name is HTML-encoded before it is echoed into the page.
                msg += "<p>" + AppHelper.getString(R.string.device_entered) + ":"
                        + " <b>" + TextUtils.htmlEncode(String.valueOf(parms.get("dname"))) + "</b>"
                        + "<br><br> " + AppHelper.getString(R.string.submit_thx) + "</p><br><br>"
                        + "<a href='/'>" + AppHelper.getString(R.string.new_name) + "</a>";

            } else {
                msg += "<p>" + AppHelper.getString(R.string.invalid_pass) + " </p><br><br>"
                        + "<a href='/'>" + AppHelper.getString(R.string.tryagain) + "</a>";
            }
        }
        msg += "</body></html>\n";
        return new HttpResponse(msg);
    }

    @Override
    public void run() {
        try {
            // Always listens on the shared instance, whichever object the thread was given; an
            // exception is logged and ends the thread.
            instance.listen();
        } catch (Exception ex) {
            Log.e("WServer", "error", ex);
        }
    }

    public static void start(String pwd) {
        // Does nothing while the server is alive, so a running session keeps its password and
        // clients.
        if (!instance.isAlive()) {
            password = pwd;
            clients.clear();
            serverThread = new Thread(instance);
            serverThread.start();
        }

    }

    public static void stop() {
        if (instance.isAlive()) {
            instance.shutdown();
        }
    }

    public static boolean isRunning() {
        return instance.isAlive();
    }
}
