/*
 * Declares what a BLE device service supplies: binder, service UUIDs, name, readiness hook, frame
 * sending.
 */
package com.spark.halo.sleepsure.ble;

import android.os.Binder;

import java.util.ArrayList;
import java.util.UUID;

public interface BleDeviceHost {
    Binder getBinder();

    UUID getServiceUuid(int kind);

    String getServiceName();

    void onConnectionReady();

    void sendFrame(ArrayList<Integer> frame);
}
