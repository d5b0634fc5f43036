/*
 * View for the reset screen, told when a first reset email is sent.
 */
package com.spark.halo.sleepsure.ui.forgot_password;

import com.spark.halo.sleepsure.LoadingView;

public interface ForgotPasswordView extends LoadingView {
    public void onResetEmailSent(String email);
}
