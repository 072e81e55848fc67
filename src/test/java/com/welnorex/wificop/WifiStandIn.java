/*
 * Feeds fixed network state into Robolectric's shadows. connect() registers a connected Wi-Fi
 * network, DHCP values built by address() from system properties, and a connection info carrying
 * MAC. It must run before the code under test queries those services.
 */
package com.welnorex.wificop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The Wi-Fi hardware's stand-in: Robolectric's Wi-Fi and connectivity shadows, connected, with the
 * address, mask, gateway and MAC of the system properties wifi.ip, wifi.mask, wifi.gateway and
 * wifi.mac (by default this machine's loopback).
 */
public class WifiStandIn {

    public static final String MAC = System.getProperty("wifi.mac", "00:22:72:12:34:56");

    public static void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address("wifi.ip", "127.0.0.1");
        dhcp.netmask = address("wifi.mask", "255.255.255.252");
        dhcp.gateway = address("wifi.gateway", "127.0.0.2");
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(MAC);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** An IPv4 address as DhcpInfo holds it: the first octet in the low byte. */
    private static int address(String property, String fallback) throws Exception {
        // Only the first four bytes are packed, so the property is expected to name an IPv4
        // address.
        byte[] b = InetAddress.getByName(System.getProperty(property, fallback)).getAddress();
        return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
    }
}
