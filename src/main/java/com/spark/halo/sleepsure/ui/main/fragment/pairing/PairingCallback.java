/*
 * Marker interface with no methods, implemented by the pairing fragments.
 */
package com.spark.halo.sleepsure.ui.main.fragment.pairing;

public interface PairingCallback {
}
