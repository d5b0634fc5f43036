/*
 * Holds one Wi-Fi network's SSID and frequency. The frequency is read here only by toString, and
 * the class is not Serializable, unlike the beans around it.
 */
package com.spark.halo.sleepsure.bean;

public class WifiBean {
    String ssid;
    int frequency;
    public WifiBean(){
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        return "WiFiBean{" +
                "ssid='" + ssid + '\'' +
                ", frequency=" + frequency +
                '}';
    }
}
