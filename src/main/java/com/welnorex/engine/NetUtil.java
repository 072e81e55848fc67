/*
 * Reads this device's Wi-Fi network parameters and other hosts' hardware addresses. getLanInfo
 * returns address, netmask and gateway as ints whose top byte is the first octet, the layout
 * intToIp prints and the scanner's mask arithmetic expects; getMacForIp and readArpTable parse the
 * kernel ARP cache at /proc/net/arp, and hasTunInterface inspects the output of the ip tool.
 */
package com.welnorex.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welnorex.storage.AppHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class NetUtil {

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Returns {ip, mask, gateway}, or null when Wi-Fi is not connected or any step throws;
     * getDhcpInfo is fetched again for each field.
     */
    public static int[] getLanInfo(Context context) {
        if (!isWifiConnected(context)) return null;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // The swap moves the low byte to the top, so 0x0101A8C0 becomes 0xC0A80101, which
            // intToIp prints as 192.168.1.1.
            int mask = swapByteOrder(wifi.getDhcpInfo().netmask);
            int myIp = swapByteOrder(wifi.getDhcpInfo().ipAddress);
            if (mask == 0) {
                String myip = intToIp(myIp);
                // DHCP reported no mask: derive it from the IPv4 interface prefix length
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(myip));
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    // Addresses whose text contains "::" are skipped as IPv6; if several remain,
                    // the last one's prefix sets the mask.
                    if (address.toString().contains("::")) continue;
                    int maskLen = address.getNetworkPrefixLength();
                    // Computed on a long so a shift of 32 yields 0: a prefix of 24 gives
                    // 0xffffffff >> 8 = 0x00ffffff, then << 8 = 0xffffff00, which is
                    // 255.255.255.0.
                    mask = (int) ((0xffffffffL >> (32 - maskLen)) << (32 - maskLen));
                }
            }
            return new int[]{myIp, mask, swapByteOrder(wifi.getDhcpInfo().gateway)};
        } catch (Exception ex) {
            Log.e("getLanIP", "error", ex);
        }
        return null;
    }

    public static int countTrailingZeros(int i) {
        int count = 0;
        while ((i & 1) == 0 && count < 32) {
            i >>= 1;
            count++;
        }
        return count;
    }

    public static int swapByteOrder(int i) {
        return (i & 255) << 24
                | (i >> 8 & 255) << 16
                | (i >> 16 & 255) << 8
                | (i >> 24 & 255);
    }

    public static String intToIp(int i) {
        return new StringBuffer().append(i >>> 24 & 0xff).append('.').append(i >>> 16 & 0xff).append('.').append(i >>> 8 & 0xff).append('.').append(i & 0xff).toString();
    }

    public static String getLanIp(Context context) {
        int[] lanInfo = getLanInfo(context);
        return (lanInfo != null && lanInfo.length > 0) ? intToIp(lanInfo[0]) : "";
    }

    /**
     * A null address gives null; the device's own address is answered from WifiManager because the
     * ARP cache lists neighbours only. Otherwise the first matching ARP line wins and its fourth
     * column, the hardware address, is returned; a read error is logged and gives null.
     */
    public synchronized static String getMacForIp(String destIP) {
        if (destIP != null) {
            if (destIP.equals(getLanIp(AppHelper.appContext)))
                return getWifiMac(AppHelper.appContext);
        } else return null;
        BufferedReader br = null;
        String mac = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are split on runs of spaces; the header line never equals an address, so
                // it falls through.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    String ip = splitted[0];
                    if (destIP.equals(ip)) {
                        mac = splitted[3];
                        // only the first entry for the address counts; incomplete or malformed entries give null
                        if (mac.equals("00:00:00:00:00:00") || !mac.matches("..:..:..:..:..:.."))
                            mac = null;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("NetUtil", "error", ex);
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException ioe) {
            }
        }
        return mac;
    }

    /**
     * Returns the whole cache, header included, one line per entry, dropping entries with an
     * all-zero hardware address; null if the file cannot be read.
     */
    public static String readArpTable() {
        BufferedReader br = null;
        String res = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            StringBuffer sbb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (!line.contains(" 00:00:00:00:00:00 "))
                    sbb.append(line).append("\n");
            }
            res = sbb.toString();
        } catch (Exception ex) {
            Log.e("NetUtil", "error", ex);
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException ioe) {
            }
        }
        return res;
    }


    public static String getWifiMac(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    /**
     * Runs "ip tuntap", reading standard output then standard error into one buffer; true when
     * that text contains ": t", as a device line followed by its tun or tap mode would. If the
     * command cannot run, the buffer stays empty and the result is false.
     */
    public static boolean hasTunInterface() {
        StringBuffer output = new StringBuffer();
        try {
            java.lang.Process p = Runtime.getRuntime().exec(new String[]{"ip", "tuntap"});
            InputStreamReader reader = new InputStreamReader(p.getInputStream());
            BufferedReader in = new BufferedReader(reader, 1000);
            String line = "";
            while ((line = in.readLine()) != null) {
                output.append(line + "\n");
            }
            reader = new InputStreamReader(p.getErrorStream());
            in = new BufferedReader(reader);
            while ((line = in.readLine()) != null) {
                output.append(line + "\n");
            }
            // destroy also closes the process's streams, and with them both readers.
            p.destroy();
        } catch (Exception ex) {

        }
        return output.toString().contains(": t");
    }
}
