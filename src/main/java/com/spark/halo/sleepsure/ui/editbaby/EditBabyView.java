/*
 * Edit-baby view contract; every method it offers comes from LoadingView.
 */
package com.spark.halo.sleepsure.ui.editbaby;

import com.spark.halo.sleepsure.LoadingView;

public interface EditBabyView extends LoadingView {
}
