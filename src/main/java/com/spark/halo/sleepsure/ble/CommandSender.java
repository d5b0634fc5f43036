/*
 * Callbacks that receive value frames as lists of integers.
 */
package com.spark.halo.sleepsure.ble;

import java.util.ArrayList;

public interface CommandSender {
    void onValueReceived(ArrayList<Integer> values);

    void onValueUpdated(ArrayList<Integer> values);
}
