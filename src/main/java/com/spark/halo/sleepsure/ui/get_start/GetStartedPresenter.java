/*
 * Presenter for the get-started screen, holding the LoadingView given to its package-private
 * constructor.
 */
package com.spark.halo.sleepsure.ui.get_start;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.LoadingView;

public class GetStartedPresenter extends BaseRealmPresenter {
    private LoadingView view;

    GetStartedPresenter(LoadingView view) {
        this.view = view;
    }
}
