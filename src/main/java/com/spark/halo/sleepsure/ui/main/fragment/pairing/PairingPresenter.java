/*
 * Presenter that holds the pairing screen and its activity; the fragments call its inherited
 * getAccountBean in onResume to read the account and baby records.
 */
package com.spark.halo.sleepsure.ui.main.fragment.pairing;

import android.app.Activity;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.ui.main.fragment.alert.AlertPresenter;

public class PairingPresenter extends BaseRealmPresenter {

    private static final String TAG = AlertPresenter.class.getSimpleName();
    PairingCallback callback;
    Activity activity;

    public PairingPresenter(PairingCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }
}
