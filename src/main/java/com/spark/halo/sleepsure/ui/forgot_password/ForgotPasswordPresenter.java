/*
 * Validates an email and asks the server to send a password reset message, reporting the result to
 * ForgotPasswordView. The isResend flag decides how success is reported: a toast when resending,
 * otherwise onResetEmailSent so the view can move on. The request runs on the io scheduler and its
 * reply is handled on the main thread.
 */
package com.spark.halo.sleepsure.ui.forgot_password;

import android.content.Context;
import android.util.Log;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.response.ResetPasswordResponse;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.EmailValidator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ForgotPasswordPresenter extends BaseRealmPresenter {
    private static final String TAG = "a";
    ForgotPasswordView view;

    public ForgotPasswordPresenter(ForgotPasswordView view) {
        this.view = view;
    }

    public void sendResetEmail(final String email, final boolean isResend, final Context context) {
        // An empty email stops here with a prompt. A non-empty one that fails EmailValidator gets
        // an invalid-email toast, and no request is sent.
        if (email.equals("")) {
            view.showToast("Please Enter email!");
            return;
        }

        if (!EmailValidator.isValid(email)) {
            view.showToast("Invalid email.");
        } else {
            view.showLoading(true);
            api.forgotPassword(email).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<ResetPasswordResponse>() {
                        @Override
                        public void onNext(ResetPasswordResponse value) {
                            handleResponse(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure shows the exception message and logs the full stack trace.
                            view.showMessage(e.getMessage());
                            Logger.error(TAG, Log.getStackTraceString(e));
                        }

                        @Override
                        public void onComplete() {

                        }

                        public void handleResponse(ResetPasswordResponse result) {
                            // Loading is switched off when a reply arrives; any code other than 0
                            // shows the server's message as a toast.
                            view.showLoading(false);
                            Logger.error(TAG, "result of forgot password：" + result);
                            if (result.code == 0) {
                                if (isResend) {
                                    view.showToast("Email resent successfully.");
                                }else {
                                    view.onResetEmailSent(email);
                                }
                            } else {
                                view.showToast(result.message + "");
                            }
                        }
                    });
        }
    }
}
