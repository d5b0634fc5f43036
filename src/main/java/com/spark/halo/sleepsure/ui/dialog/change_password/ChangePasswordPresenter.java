/*
 * Validates a password change and, if it passes, sends it to the server using the saved user
 * token. The checks run in a fixed order: each field must be filled, the new password must pass
 * the length and character rules, and it must match the confirmation. The request runs on the io
 * scheduler and its reply is handled on the main thread. On code 0 the presenter updates the
 * stored password when remember-me is set and tells the view. Other codes show a message and leave
 * the dialog open.
 */
package com.spark.halo.sleepsure.ui.dialog.change_password;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.utils.EmailValidator;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ChangePasswordPresenter extends BaseRealmPresenter {

    private static final String TAG = "a";

    ChangePasswordView view;

    ChangePasswordPresenter(ChangePasswordView view) {
        this.view = view;
    }

    void changePassword(String currentPassword, String newPassword, String confirmPassword, Context context) {
        // Only the first failing check produces a toast. For example, if all three fields are
        // empty, only "Please enter password" is shown.
        if (TextUtils.isEmpty(currentPassword)) {
            view.showToast("Please enter password");
        } else if (TextUtils.isEmpty(newPassword)) {
            view.showToast("Please enter new password");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            view.showToast("Please confirm password");
        } else if (EmailValidator.isValidLength(newPassword) && EmailValidator.containsRequiredChars(newPassword)) {
            if (!newPassword.equals(confirmPassword)) {
                view.showToast("Passwords do not match ");
            } else {
                String token = PreferenceUtil.getPreferences(context).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
                view.showLoading(true);

                // No flatMap is used here. Server result codes are examined in onResponse instead
                // of being turned into errors.
                api.changePassword(token, currentPassword, newPassword)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver() {
                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onNext(Object responseBody) {
                                onResponse((ApiResponse) responseBody);
                            }

                            public void onResponse(ApiResponse response) {
                                view.showLoading(false);
                                Log.e("code", response.code + "");
                                if (response.code == 0) {
                                    view.showToast("Password Changed Successfully");
                                    // The stored password is rewritten only when the remember-me
                                    // flag equals 1. Otherwise no saved copy is updated.
                                    if (PreferenceUtil.getPreferences(context).getInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", 0) == 1) {
                                        PreferenceUtil.getPreferences(context).edit().putString("com.spark.halo.sleepsure.PREF_PASSWORD", newPassword).apply();
                                    }
                                    view.onPasswordChanged();
                                } else if (response.code == 104) {
                                    view.showToast("Login is invalid");
                                } else if (response.code == 110) {
                                    view.showToast("Please enter valid password");
                                } else {
                                    view.showToast("" + response.message);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Transport failures are reported through showMessage rather than
                                // a toast.
                                view.showMessage(e.getMessage());
                            }
                        });
            }
        } else {
            view.showToast("Password must be between 8 and 32 characters and must contain at least one capital letter, small letter, special character and number.");
        }
    }
}
