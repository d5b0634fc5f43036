/*
 * View contract, besides loading and messages, for the callback fired after the server confirms a
 * password change.
 */
package com.spark.halo.sleepsure.ui.dialog.change_password;

import com.spark.halo.sleepsure.LoadingView;

public interface ChangePasswordView extends LoadingView {

    void onPasswordChanged();
}
