/*
 * Callback contract letting EditBabyPresenter hand a saved baby's name back to its screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.editbaby;

import com.spark.halo.sleepsure.LoadingView;

public interface EditBabyView extends LoadingView {

  void onBabySaved(String babyName);

}
