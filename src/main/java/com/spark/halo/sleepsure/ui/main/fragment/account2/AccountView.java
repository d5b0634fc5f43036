/*
 * Callback through which AccountPresenter reports that the stored account was refreshed.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account2;

import com.spark.halo.sleepsure.LoadingView;

public interface AccountView extends LoadingView {

    void onAccountChanged();

}
