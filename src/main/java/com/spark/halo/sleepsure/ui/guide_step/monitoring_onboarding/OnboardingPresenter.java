/*
 * Sends the guide status for a token to the server and tells the view when the call has ended. The
 * request is subscribed on the io scheduler and observed on the Android main thread, so the view
 * callback can update the UI directly.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.response.ApiResponse;

import io.reactivex.observers.DefaultObserver;

public class OnboardingPresenter extends BaseRealmPresenter {
    OnboardingView view;
    /**
     * Keeps the view for later callbacks; api is inherited from BaseRealmPresenter.
     */
    OnboardingPresenter(OnboardingView view) {
        this.view = view;
    }

    public  void checkToken(String token){
        // The outcome is ignored: the view continues on success and on error alike
        api.setGuideStatus(token,1).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<ApiResponse>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull ApiResponse apiResponse) {
                        onResponse(apiResponse);
                    }

                    // Helper called from onNext; the response body is not inspected before
                    // notifying the view.
                    public void onResponse(ApiResponse response) {
                        view.onTokenChecked();
                    }
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        view.onTokenChecked();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
