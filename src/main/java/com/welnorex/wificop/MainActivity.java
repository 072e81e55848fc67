/*
 * Drives the one screen. Scan runs the WifiScanner singleton on a new thread; tapping a scanned
 * device that has a MAC stores a name for it in DeviceStore; Stored swaps the list to the stored
 * devices and back; Portal starts or stops PortalServer. Scan results and portal registrations
 * reach the views only through runOnUiThread, and whether the list's adapter is scanAdapter tells
 * which view is showing.
 */
package com.welnorex.wificop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorex.engine.ClientListener;
import com.welnorex.engine.NetUtil;
import com.welnorex.engine.PortalServer;
import com.welnorex.engine.ScanResultListener;
import com.welnorex.engine.WifiScanner;
import com.welnorex.storage.AppHelper;
import com.welnorex.storage.DeviceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The app's one screen: scans, names devices, lists stored devices and runs the registration
 * page.
 */
public class MainActivity extends Activity {

    public static Typeface appTypeface;

    private StatusDeviceAdapter scanAdapter;
    private ListView list;
    private TextView status;
    private TextView portalInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = (ListView) findViewById(R.id.devices);
        status = (TextView) findViewById(R.id.status);
        portalInfo = (TextView) findViewById(R.id.portal_info);

        scanAdapter = new StatusDeviceAdapter(this, new ArrayList<Hashtable>());
        // Seeds the list with the singleton's last results, so a scan from before this activity
        // was created still shows.
        scanAdapter.setItems(WifiScanner.getInstance(this).getResults());
        list.setAdapter(scanAdapter);

        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        findViewById(R.id.stored).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStoredDevices();
            }
        });
        findViewById(R.id.portal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePortal();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Naming works only in the scan view and only for rows that have a MAC, which
                // askName needs as the store key.
                if (list.getAdapter() == scanAdapter && !AppHelper.isEmpty(scanAdapter.getItem(position).get("mac")))
                    askName(scanAdapter.getItem(position));
            }
        });
    }

    private void scan() {
        final WifiScanner scanner = WifiScanner.getInstance(this);
        scanner.setListener(new ScanResultListener() {
            @Override
            public void onScanResults(final List<Hashtable> results) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, because views and the adapter may only change
                        // there; the status line shows the scanner's own status text.
                        scanAdapter.setItems(results);
                        status.setText(scanner.status);
                    }
                });
            }
        });
        new Thread(scanner).start();
    }

    /**
     * Shows scan progress, for example 40 as "40%"; it can be called from any thread, since it
     * posts to the UI thread.
     */
    public void updateScannedCount(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(percent + "%");
            }
        });
    }

    private void askName(final Hashtable device) {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.name_device)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        // An empty name closes the dialog without storing anything.
                        if (AppHelper.isEmpty(name))
                            return;
                        String mac = device.get("mac").toString();
                        // A scan row may lack an IP, so the IP goes through toSafeString; the MAC
                        // is known to be present from the click check.
                        DeviceStore.getInstance(MainActivity.this).upsertDevice(mac, name, AppHelper.toSafeString(device.get("ip")));
                        // Sets the name on the scan rows whose mac matches, so it shows without a
                        // rescan.
                        AppHelper.updateAdapterItems(scanAdapter, "mac", mac, "name", name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toggleStoredDevices() {
        // The stored list is read afresh from DeviceStore on each switch, with neither the
        // named-only filter nor the IP-only filter.
        if (list.getAdapter() == scanAdapter) {
            list.setAdapter(new PlainDeviceAdapter(this, DeviceStore.getInstance(this).listDevices(false, false)));
        } else {
            list.setAdapter(scanAdapter);
        }
    }

    private void togglePortal() {
        if (PortalServer.isRunning()) {
            PortalServer.stop();
            portalInfo.setText("");
            return;
        }
        // The listener is set before start, so the first registration already reaches it.
        PortalServer.setListener(new ClientListener() {
            @Override
            public void onClientAdded(Hashtable<String, String> clients, final String key) {
                final String name = clients.get(key);
                // The client's IP is its key; a client whose MAC can't be found gets its name in
                // the scan list but is not stored.
                String mac = NetUtil.getMacForIp(key);
                if (!AppHelper.isEmpty(mac))
                    DeviceStore.getInstance(MainActivity.this).upsertDevice(mac, name, key);
                // The registration arrives through PortalServer rather than the UI, so the adapter
                // change is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.updateAdapterItems(scanAdapter, "ip", key, "name", name);
                    }
                });
            }
        });
        // Four random digits that a client must enter on the page; togglePortal makes a new one
        // each time the portal starts.
        String password = AppHelper.randomDigits(4);
        PortalServer.start(password);
        // The address shown is this device's LAN IP on port 8080, the port that the registration
        // page is served on.
        portalInfo.setText("http://" + NetUtil.getLanIp(this) + ":8080  " + getString(R.string.pwd) + ": " + password);
    }

    /**
     * Repeats the background scan about every fifteen minutes.
     */
    public static void scheduleAlarm(Context context) {
        // Request code 0 and flags 0 give the same PendingIntent each time, so a second call
        // replaces the alarm instead of adding another.
        PendingIntent intent = PendingIntent.getService(context, 0, new Intent(context, BackgroundService.class), 0);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wakes the device if it is asleep; the first run comes one interval after the call, and
        // the system may shift later runs to batch them.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent);
    }

    /**
     * True only for a device whose id is listed in test_devices.
     */
    public static boolean isTestDevice(Context context) {
        String id = AppHelper.getDeviceId2(context);
        // An empty or missing id never counts as a test device.
        return !AppHelper.isEmpty(id) && Arrays.asList(context.getResources().getStringArray(R.array.test_devices)).contains(id);
    }
}
