/*
 * View contract, on top of loading and messages, for the callback fired once the server accepts a
 * new name.
 */
package com.spark.halo.sleepsure.ui.dialog.change_name;

import com.spark.halo.sleepsure.LoadingView;

public interface ChangeNameView extends LoadingView {

    void onNameChanged(String newName);
}
