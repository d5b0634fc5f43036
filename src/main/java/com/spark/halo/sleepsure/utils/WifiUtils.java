/*
 * Reads the current Wi-Fi network's SSID and frequency, choosing a source by Android API level.
 * Most paths use WifiManager.getConnectionInfo; only getCurrentSsid on API 27 uses the active
 * ConnectivityManager network instead. Every WifiManager path logs the connection info with a band
 * label from is24GHz and is5GHz. On API 19 and later those paths also strip the double quotes
 * around the SSID.
 */
package com.spark.halo.sleepsure.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.spark.halo.sleepsure.bean.WifiBean;
import com.spark.halo.sleepsure.log.Logger;

public class WifiUtils {
    private static String TAG = WifiUtils.class.getSimpleName();

    /**
     * API 29 and later go to getWifiDetailsLegacy, while API 28 and below read the same connection
     * info inline, so both paths fill frequency and SSID alike. The WifiBean created at the top is
     * used only on the inline path.
     */
    public static WifiBean getWifiDetails(Activity activity) {
        WifiBean wifiBean = new WifiBean();

        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 27) {
            return getWifiDetailsLegacy(activity);
        }

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String value = "";
        // Band label for the log only: 2412 MHz adds " -> 2.4Ghz", 5180 adds " -> 5Ghz", and
        // anything else adds nothing.
        if(is24GHz(wifiInfo.getFrequency()))
            value += " -> 2.4Ghz";
        if(is5GHz(wifiInfo.getFrequency()))
            value += " -> 5Ghz";
        Logger.info(TAG, "wifiInfo==" + wifiInfo + value);

        wifiBean.setFrequency(wifiInfo.getFrequency());
        if(Build.VERSION.SDK_INT < 19){
            wifiBean.setSsid(wifiInfo.getSSID());
        }else {
            // With the quotes removed, a reported "\"Home\"" becomes Home.
            wifiBean.setSsid(wifiInfo.getSSID().replace("\"", ""));
        }
        return wifiBean;
    }

    /**
     * Both bounds are exclusive, in MHz: 2401 through 2499 are true, while 2400 and 2500 are
     * false.
     */
    public static boolean is24GHz(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * Both bounds are exclusive: 4901 through 5899 MHz are true.
     */
    public static boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }


    /**
     * Three routes: API 27 uses the active network's extra info, API 29 and later use
     * getSsidLegacy, and API 28 and below read WifiManager inline. The WifiManager routes strip
     * quotes on API 19 and later.
     */
    public static String getCurrentSsid(Activity activity){
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT != 28) {
            String ssid;

            if(Build.VERSION.SDK_INT == 27){
                ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                assert cm != null;
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // Accepts only a connected Wi-Fi network with non-null extra info; a mobile or
                // disconnected network falls through to "unknown id".
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getExtraInfo() != null) {
                    Logger.info(TAG, "networkInfo==" + networkInfo.toString());
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
                // Returned on API 27 when no connected Wi-Fi network with extra info exists.
                ssid = "unknown id";
            } else {
                ssid = getSsidLegacy(activity);
            }

            return ssid;
        }

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wifiManager != null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String value = "";
        if(is24GHz(wifiInfo.getFrequency()))
            value += " -> 2.4Ghz";
        if(is5GHz(wifiInfo.getFrequency()))
            value += " -> 5Ghz";
        Logger.info(TAG, "wifiInfo==" + wifiInfo + value);

        if(Build.VERSION.SDK_INT < 19){
            return wifiInfo.getSSID();
        }else {
            return wifiInfo.getSSID().replace("\"", "");
        }
    }

    /**
     * Same read as the inline code in getCurrentSsid; it returns whatever SSID the platform
     * reports for the current connection.
     */
    private static String getSsidLegacy(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String value = "";
        if(is24GHz(wifiInfo.getFrequency()))
            value += " -> 2.4Ghz";
        if(is5GHz(wifiInfo.getFrequency()))
            value += " -> 5Ghz";
        Logger.info(TAG, "wifiInfo==" + wifiInfo + value);

        if(Build.VERSION.SDK_INT < 19){
            return wifiInfo.getSSID();
        }else {
            return wifiInfo.getSSID().replace("\"", "");
        }
    }

    /**
     * Builds a fresh WifiBean from the connection info's frequency in MHz and its SSID.
     */
    private static WifiBean getWifiDetailsLegacy(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String value = "";
        if(is24GHz(wifiInfo.getFrequency()))
            value += " -> 2.4Ghz";
        if(is5GHz(wifiInfo.getFrequency()))
            value += " -> 5Ghz";
        Logger.info(TAG, "wifiInfo==" + wifiInfo + value);


        WifiBean wifiBean = new WifiBean();
        wifiBean.setFrequency(wifiInfo.getFrequency());
        if(Build.VERSION.SDK_INT < 19){
            wifiBean.setSsid(wifiInfo.getSSID());
        }else {
            wifiBean.setSsid(wifiInfo.getSSID().replace("\"", ""));
        }

        return wifiBean;
    }
}
