/*
 * Callbacks the account presenter uses to show a tip and finish logout.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account;

import com.spark.halo.sleepsure.LoadingView;

public interface AccountView extends LoadingView {
    void showTip(String tip);
    void onLogout();
}
