/*
 * Presenter for the Wi-Fi result screen. It only keeps the given view and takes everything else
 * from its parent.
 */
package com.spark.halo.sleepsure.ui.connect;

import com.spark.halo.sleepsure.BaseRealmPresenter;

public class WiFiResultPresenter extends BaseRealmPresenter {

    private WiFiResultView view;
    private static final String TAG = "a";

    public WiFiResultPresenter(WiFiResultView view) {
        this.view = view;
    }
}
