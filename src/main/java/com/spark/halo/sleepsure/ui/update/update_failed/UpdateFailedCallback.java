/*
 * Adds no methods to UpdateRequiredView; it is the callback type that BleStateChecker takes.
 */
package com.spark.halo.sleepsure.ui.update.update_failed;

import com.spark.halo.sleepsure.ui.update.update_required.UpdateRequiredView;

public interface UpdateFailedCallback extends UpdateRequiredView {

}
