/*
 * Holds one row of the scan list: name, address, RSSI, bond state, and an origin flag that
 * DeviceListAdapter checks for 1 before showing bond state.
 */
package com.spark.halo.sleepsure.scan;

public class ScanDevice {
    /**
     * Stays 0 when the three-argument constructor is used, so those rows hide their bond state.
     */
    private int origin = 0;
    private String name;
    private String address;
    private int bondState;
    private int rssi;

    public ScanDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public ScanDevice(String name, String address, int bondState, int origin, int rssi) {
        this.name = name;
        this.address = address;
        this.bondState = bondState;
        this.origin = origin;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public int getOrigin() {
        return origin;
    }
    public String getName() {
        return name;
    }
    public String getAddress() {
        return address;
    }
}
