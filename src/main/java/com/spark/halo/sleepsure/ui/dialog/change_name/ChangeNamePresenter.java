/*
 * Sends a new display name to the server and stores the updated account. saveName rejects an empty
 * name and reads the saved user token, which falls back to an empty string when none is stored. It
 * then shows loading and calls api.setName on the io scheduler. mapResponse turns each ApiResponse
 * into either its account data or an ApiException2 error. The observer then runs on the main
 * thread. On success it sets the in-memory user's first name, starts an async account save through
 * accountRepo and tells the view the name changed. On error it hides loading and shows the error
 * message.
 */
package com.spark.halo.sleepsure.ui.dialog.change_name;

import android.content.Context;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ApiException2;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ChangeNamePresenter extends BaseRealmPresenter {

    private static final String TAG = "a";
    ChangeNameView view;

    ChangeNamePresenter(ChangeNameView view) {
        this.view = view;
    }

    void saveName(String newName, Context context) {
        // Only an exactly empty string is rejected here. The dialog never passes null, because
        // getText().toString() always returns a String.
        if (newName.equals("")) {
            view.showToast("Please Enter name");
            return;
        }
        String token = PreferenceUtil.getPreferences(context).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        view.showLoading(true);

        api.setName(token, newName)
                .subscribeOn(Schedulers.io())
                .flatMap(this::mapResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver() {

                    @Override
                    public void onNext(Object responseBody) {
                        // The cast relies on mapResponse emitting response.data, which must be an
                        // AccountBean for a successful reply.
                        onAccountLoaded((AccountBean) responseBody);
                    }

                    public void onAccountLoaded(AccountBean accountBean) {
                        MyApplication.user.realmSet$first_name(newName);
                        // The task is kept in asyncTask so that cancelTask in onDestroy can stop
                        // it. The view is notified right after the save starts, without waiting
                        // for onSuccess, so the dialog may close before the database write
                        // finishes. The realm is closed only on success.
                        asyncTask = accountRepo.saveAccount(accountBean, context, new RealmRepository.Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.error(TAG, "DB Updated Successfully\uff01");
                                accountRepo.closeRealm();
                            }

                            @Override
                            public void onError(String msg) {
                                Logger.error(TAG, "Failed to update DB\uff1a" + msg);
                            }
                        });
                        view.onNameChanged(newName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both network failures and the ApiException2 errors from mapResponse
                        // arrive here. The dialog stays open so the user can try again.
                        view.showLoading(false);
                        view.showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    // Passes the account on for a successful response, otherwise turns the response into an error
    private ObservableSource mapResponse(ApiResponse response) {
        // Loading is hidden for every server reply, whether it succeeds or not, before the code is
        // checked.
        view.showLoading(false);
        if (response.code == 0) {
            return Observable.just(response.data);
        } else {
            Logger.error(TAG, "Name change error\uff1a" + response.code + "  ->" + response.message);
            // Code 104 gets a fixed message. Any other nonzero code carries the server text; for
            // example, code 5 with message "x" becomes "error:x".
            if (response.code == 104) {
                return Observable.error(new ApiException2(response.code, "error:login is invalid"));
            }
            return Observable.error(new ApiException2(response.code, "error:" + response.message));
        }
    }
}
