/*
 * Screen contract for the login presenter: loading and message calls, plus a success callback.
 */
package com.spark.halo.sleepsure.ui.login;

import com.spark.halo.sleepsure.LoadingView;

public interface LoginView extends LoadingView {
    void onLoginSuccess();
}
