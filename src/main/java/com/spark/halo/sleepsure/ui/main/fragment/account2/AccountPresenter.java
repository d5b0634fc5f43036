/*
 * Loads the signed-in user's account from the server with the token saved in preferences, saves it
 * to the local store through the inherited accountRepo, and then tells the AccountView that the
 * account changed. It also deletes a pending secondary-account invitation by its email with an
 * HTTP POST. When that delete succeeds, it runs refreshAccount again, so the screen ends up
 * showing the server's updated lists. The view and activity passed to the constructor are used for
 * UI feedback, and the token is read from preferences again on every call. Network work runs on
 * the IO scheduler, while observer callbacks, dialogs and toasts run on the main thread.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account2;

import android.app.Activity;
import android.util.Log;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.InactiveSecondaryUserBean;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.utils.ApiException2;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPresenter extends BaseRealmPresenter {
    private static final String TAG = "b";

    AccountView view;
    Activity activity;

    AccountPresenter(AccountView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    public void refreshAccount() {
        // If no token has been saved, the default is an empty string, and it is sent without any
        // check, so the server decides how to answer.
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");

        // The request runs on Schedulers.io(). flatMap turns the response into a single
        // AccountBean or an error, and observeOn moves every observer callback to the main thread
        // so they can touch the view.
        api.getUserInformation(token)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<ApiResponse, ObservableSource<AccountBean>>() {
                    public ObservableSource<AccountBean> extractAccount(ApiResponse apiResponse) {
                        Log.e(TAG, "当前登录用户 accountBean：" + apiResponse);
                        // Only code 0 counts as success. Any other code becomes an ApiException2
                        // that carries the server's code and message, so the stream skips onNext
                        // and goes straight to onError.
                        if (apiResponse.code == 0) {
                            return Observable.just(apiResponse.data);
                        } else {
                            return Observable.error(new ApiException2(apiResponse.code, apiResponse.message));
                        }
                    }

                    // This only hands off to extractAccount, where the success check lives.
                    @Override
                    public ObservableSource<AccountBean> apply(ApiResponse accountItemApiResponse) {
                        return extractAccount(accountItemApiResponse);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<AccountBean>() {

                    @Override
                    public void onNext(AccountBean accountBean) {
                        handleAccount(accountBean);
                    }

                    public void handleAccount(AccountBean accountBean) {
                        // The save is asynchronous, and the handle it returns is stored in the
                        // inherited asyncTask field. The view is told about the change only from
                        // the success callback, after the local data has been written.
                        asyncTask = accountRepo.saveAccount(accountBean, activity, new RealmRepository.Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.error(TAG, "DB Updated Successfully！");

                                // Realm is closed before the view is notified, and the view then
                                // reloads the account from the local store.
                                accountRepo.closeRealm();

                                view.onAccountChanged();
                            }

                            @Override
                            public void onError(String error) {
                                // A failed save is only logged, so onAccountChanged is never
                                // called and the screen keeps its previous data.
                                Logger.error(TAG, "Failed to update DB：" + error);
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Error code 110 shows a fixed message. Any other server error shows the
                        // server's message. Errors that are not API errors show the exception
                        // message and are also logged. Because of the "" + prefix, a null message
                        // is shown as the text "null".
                        if (e instanceof ApiException2) {
                            int errorCode = ((ApiException2) e).getErrorCode();
                            if (errorCode == 110) {
                                view.showMessage("Please enter valid password");
                            } else {
                                view.showMessage("" + e.getMessage());
                            }
                        } else {
                            view.showMessage("" + e.getMessage());
                            Log.e(TAG, "登录错误 onError：" + e.toString());
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.e(TAG, "登录完成 onComplete!");
                    }
                });
    }

    /**
     * The request takes two form fields: the saved token and the invitation email of the selected
     * bean. A null email would be sent as the string "null" because of the "" + concatenation.
     */
    public void deleteUnregisteredAccount(InactiveSecondaryUserBean selectedAccount) {
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");

        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("email", "" + selectedAccount.realmGet$invitationEmail());

        // The loading dialog is dismissed on each callback path: onSuccess, onError and onFailure
        // (through showGenericError).
        LoadingDialog.showLoading(activity, false);
        LoggingCallback lc = new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(Call call, Response response, String json) {
                LoadingDialog.dismissLoading();
                int code;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    code = jsonObject.getInt("code");
                    // Code 0 starts refreshAccount, so the deleted invitation disappears once the
                    // account is saved again. Code 104 shows an invalid-login toast, and any other
                    // code shows the server's "msg". If the body is not valid JSON or has no
                    // "msg", the JSONException is caught and only logged, with no toast.
                    if (code == 0) {
                        refreshAccount();
                    } else {
                        if (code == 104) {
                            ToastUtil.showCenteredToast(activity, "error:login is invalid");
                        } else {
                            String msg = jsonObject.getString("msg");
                            ToastUtil.showLongToast(activity, "error:" + msg);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "删除未注册二级账户结果 JSONException：" + e);
                    e.printStackTrace();
                }
                // The raw response body is logged after handling, whatever the outcome was.
                Log.e(TAG, "删除未注册二级账户结果：" + json);
            }

            @Override
            protected void onError(Call call, int responseCode, Exception e) {
                LoadingDialog.dismissLoading();
                ToastUtil.showLongToast(activity, responseCode + ":" + e.getMessage());
                Log.e(TAG, "Delete unregistered secondary account results：" + responseCode + ":" + e.getMessage());
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                // The superclass handling runs first. The dialog and toast calls are then posted
                // with runOnUiThread, because dialog and toast work belongs on the main thread.
                super.onFailure(call, e);
                Logger.error(TAG, "Delete unregistered secondary account onFailure（）：" + e.toString());
                activity.runOnUiThread(() -> showGenericError());
            }

            private void showGenericError() {
                LoadingDialog.dismissLoading();
                ToastUtil.showLongToast(activity, "Something went wrong, please try again later.");
            }
        };

        // The form map is sent to DEL_SECONDARY_ACCOUNT_URL, and lc receives the result.
        HttpClient.getInstance().post(ApiUrls.DEL_SECONDARY_ACCOUNT_URL, lc, map);
    }

}
