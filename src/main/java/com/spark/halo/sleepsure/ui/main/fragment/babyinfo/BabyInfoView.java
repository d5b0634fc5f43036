/*
 * View contract for the baby-info screen: saving state, a saved baby, and login errors.
 */
package com.spark.halo.sleepsure.ui.main.fragment.babyinfo;

import com.spark.halo.sleepsure.LoadingView;
import com.spark.halo.sleepsure.model.BabyBean;

public interface BabyInfoView extends LoadingView {
  void setSaving(boolean saving);

  void showBabyBean(BabyBean babyBean);
  void showLoginError(String msg);
}
