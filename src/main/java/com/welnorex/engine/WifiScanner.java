/*
 * Sweeps the current Wi-Fi subnet for live hosts. run derives the address range from
 * NetUtil.getLanInfo, queues a ProbeTask per host on a 30-thread pool, then probes the network
 * address alone; each probeHost pings and adds an ip/mac table to the shared results when the ARP
 * cache knows the host. DeviceStore then resolves vendors, fills names and updates devices before
 * the listener gets the list. The singleton keeps results and scannedIps across runs, so hosts
 * found earlier are skipped.
 */
package com.welnorex.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welnorex.storage.AppHelper;
import com.welnorex.storage.DeviceStore;
import com.welnorex.wificop.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WifiScanner implements Runnable {

    public static String lockObject = "lock";
    private static WifiScanner instance;
    public String status;
    public boolean scanning;
    public List<Hashtable> results;
    public Set<String> scannedIps;
    public int totalCount;
    public int completedCount;
    Context context;
    private ScanResultListener listener;

    private WifiScanner(Context context) {
        this.context = context;
        results = Collections.synchronizedList(new ArrayList<Hashtable>());
        scannedIps = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Each call replaces the context, so progress goes to whichever caller came last; the null
     * check is repeated inside the lock so two first callers create only one instance.
     */
    static public WifiScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (lockObject) {
                if (instance != null)
                    return instance;
                instance = new WifiScanner(context);
            }
        }
        instance.setContext(context);
        return instance;
    }

    public void setContext(Context c) {
        context = c;
    }

    @Override
    public void run() {
        synchronized (lockObject) {
            // A second run started while one is active returns here, before the try, so it neither
            // calls the listener nor clears the flag.
            if (scanning) return;
            scanning = true;
        }
        try {
            if (NetUtil.isWifiConnected(context)) {
                int[] lanInfo = NetUtil.getLanInfo(context);
                // This return still passes through finally, so the listener is called and scanning
                // cleared, with status left unchanged.
                if (lanInfo == null) return;
                int myIp = lanInfo[0];
                int mask = lanInfo[1];
                int gateway = lanInfo[2];

                // Host count is 2 to the number of mask zero bits, capped at 300: /24 gives 2^8 =
                // 256, while /22 gives 1024 and is cut to 300.
                int count = Math.min((int) Math.pow(2, NetUtil.countTrailingZeros(mask)), 300);
                int ip = myIp & mask;
                totalCount = count;
                completedCount = 0;

                ExecutorService executor = Executors.newFixedThreadPool(30);
                for (int i = 1; i < count; i++) {
                    int to = ip + i;
                    // Skips the gateway and the last index, which on a /24 is the .255 broadcast,
                    // so .1 to .254 are probed, this device's own address included.
                    if (to != gateway && !(i == count - 1 && count > 1)) {
                        executor.execute(createProbeTask(to, 1));
                    }
                }
                executor.shutdown();
                try {
                    // Waits for every probe; an interrupt just ends the wait early.
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException ex) {
                }
                NetUtil.readArpTable();

                executor = Executors.newFixedThreadPool(1);
                // The network address itself is probed last, on its own, with type 3.
                executor.execute(createProbeTask(ip, 3));
                executor.shutdown();

                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException ex) {
                }
                status = "finished";
                String myIpStr = NetUtil.intToIp(myIp);
                String gatewayIpStr = NetUtil.intToIp(gateway);
                String mac = getMacAddress();

                DeviceStore.getInstance(context).resolveVendors(results, myIpStr, mac);
                DeviceStore.getInstance(context).fillNames(results);
                DeviceStore.getInstance(context).updateDevices(results);

            } else {
                status = "Not on WIFI";
            }
        } catch (Exception ex) {
            Log.e("WifiScanner", "error", ex);
            status = "error";
        } finally {
            try {
                if (listener != null)
                    listener.onScanResults(results);
            } catch (Exception ex) {
                Log.e("error", "e", ex);
            }
            scanning = false;
        }
    }

    public List<Hashtable> getResults() {
        return results;
    }

    private Runnable createProbeTask(int to, int type) {
        return new ProbeTask(this, to, type);
    }

    /**
     * Type 0 uses isReachable with a 5 s timeout, types 1 and 3 run ping with a 5 s deadline and
     * wait for it, and the ARP lookup always follows a 3 s pause. An address is recorded, and
     * marked scanned, only when a MAC is found.
     */
    public void probeHost(int to, int probeType) {
        Process process = null;
        try {
            String ipToPing = NetUtil.intToIp(to);
            if (scannedIps.contains(ipToPing))
                return;

            if (probeType == 0) {
                InetAddress.getByName(ipToPing).isReachable(5000);
            } else if (probeType == 1 || probeType == 3) {
                process = Runtime.getRuntime().exec(new String[]{"ping", "-w", "5", ipToPing});
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                }
            }

            try {
                Thread.sleep(3000);
            } catch (Exception ex) {
            }
            Hashtable device = new Hashtable();

            device.put("ip", ipToPing);
            String mac = NetUtil.getMacForIp(ipToPing);
            if (!AppHelper.isEmpty(mac)) {
                if (mac != null)
                    device.put("mac", mac);

                synchronized (results) {
                    results.add(device);
                }
                scannedIps.add(ipToPing);
            }
        } catch (UnknownHostException ex) {
            Log.e("WifiScanner", "Not found", ex);
        } catch (IOException ex) {
            Log.e("WifiScanner", "IO Error", ex);
        } finally {
            try {
                // process is null unless ping was started, so this may throw; the catch keeps the
                // progress update below running.
                process.destroy();
            } catch (Exception ex) {
            }
            synchronized (this) {
                completedCount++;
            }
            if (context != null && context instanceof MainActivity) {
                // Percent rounded up: 127 of 256 done gives ceil(49.6) = 50.
                int p = (int) Math.ceil(completedCount * 100f / totalCount);
                ((MainActivity) context).updateScannedCount(p);
            }
        }
    }

    public String getMacAddress() {

        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }
}
