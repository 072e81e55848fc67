/*
 * Runs before any activity or service of the app is created: it gives AppHelper and PortalServer
 * the application context and initializes Parse with the app id and server URL from string
 * resources.
 */
package com.welnorex.wificop;

import android.app.Application;

import com.parse.Parse;
import com.welnorex.engine.PortalServer;
import com.welnorex.storage.AppHelper;

import java.util.Locale;

/**
 * The application: hands its context to the helpers that need one and initializes Parse for
 * push messages.
 */
public class MyApp extends Application {

    private static boolean parseInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.setContext(getApplicationContext());
        // The application context lives as long as the process, unlike an activity's, so holding
        // it in a static field keeps no screen in memory.
        PortalServer.appContext = getApplicationContext();
        // Parse takes one initialize a process; a host may create the Application more than once.
        if (!parseInitialized) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .server(getString(R.string.parse_server_url))
                    .build());
            parseInitialized = true;
        }
    }

    public static String getLanguage() {
        // The language code of the default locale, for example "fa" after Locale.setDefault(new
        // Locale("fa")); it follows changes made at run time.
        return Locale.getDefault().getLanguage();
    }
}
