/*
 * Drives BackgroundService and a boot broadcast under Robolectric. scanInBackground seeds the
 * WifiScanner singleton with one device, starts the service, waits for it to stop itself, and
 * returns the notification with id 1, or null if none was posted. An unnamed device must raise the
 * alert and a named one must not. The boot test checks that pending web messages are posted and
 * then kept or dropped according to the answer, and the last test checks what scheduleAlarm
 * registers.
 */
package com.welnorex.wificop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnorex.engine.WifiScanner;
import com.welnorex.storage.DeviceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Notification scanInBackground(String mac) throws Exception {
        WifiStandIn.connect();
        WifiScanner scanner = WifiScanner.getInstance(app);
        List<Hashtable> results = scanner.results;
        // Both belong to the singleton and outlive each test, so they are cleared to leave only
        // the seeded device.
        results.clear();
        scanner.scannedIps.clear();
        Hashtable device = new Hashtable();
        device.put("ip", "127.0.0.5");
        device.put("mac", mac);
        results.add(device);
        // startCommand(0, 1) passes no flags and start id 1.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
        // Polls up to 600 × 100 ms, a minute in all, for the service to call stopSelf.
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++)
            Thread.sleep(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void anUnnamedDeviceRaisesTheAlert() throws Exception {
        Notification alert = scanInBackground("02:00:00:00:04:01");
        assertEquals("\u06F1 دستگاه ناشناس از وای فای شما استفاده میکند", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The unnamed device is stored with its IP, as the newest entry, which listDevices returns
        // first.
        assertEquals("02:00:00:00:04:01", DeviceStore.getInstance(app).listDevices(false, true).get(0).get("mac"));
    }

    @Test
    public void namedDevicesRaiseNoAlert() throws Exception {
        // Naming the MAC beforehand is what keeps the alert away.
        DeviceStore.getInstance(app).upsertDevice("02:00:00:00:04:02", "Camera", null);
        assertNull(scanInBackground("02:00:00:00:04:02"));
    }

    @Test
    public void bootSchedulesNothingUnpaidAndSendsPendingMessages() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // /ok answers 200 and any other path answers 500; a length of -1 sends no body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            SharedPreferences pending = app.getSharedPreferences("webmsg", Context.MODE_PRIVATE);
            pending.edit().putString(base + "/ok", "hello").putString(base + "/fail", "again").commit();

            // The broadcast is delivered when the main looper idles; the posts then run on their
            // own thread, so the loop below waits for them.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to five seconds for both requests to arrive and for the /ok entry to be
            // removed.
            for (int i = 0; i < 100 && (received.size() < 2 || pending.contains(base + "/ok")); i++)
                Thread.sleep(50);

            assertTrue(received.toString(), received.contains("/ok hello") && received.contains("/fail again"));
            // The message answered with 2xx is gone, and the one answered with 500 stays pending.
            assertTrue(!pending.contains(base + "/ok") && pending.contains(base + "/fail"));
            // Booting must not schedule any alarm.
            assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theAlarmStartsTheBackgroundService() {
        MainActivity.scheduleAlarm(app);
        // scheduleAlarm must register a fifteen-minute repeat whose operation starts
        // BackgroundService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(BackgroundService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
