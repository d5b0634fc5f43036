package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class NetworkUtils {

    /**
     * The phone's IPv4 address on Wi-Fi as dotted text, "0.0.0.0" when it has none.
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
