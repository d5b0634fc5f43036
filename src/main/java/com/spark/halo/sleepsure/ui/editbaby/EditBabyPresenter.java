/*
 * Sends an edit or a delete of a baby to the server, then mirrors the result into the local Realm
 * store and the in-memory user's baby list. Both paths read the user token from shared
 * preferences, show a loading indicator and handle the reply on the main thread. Code 0 triggers
 * the local database change, 104 shows a login-invalid toast, and any other code shows the
 * server's message. On local success the activity is closed through finishWithDeleteResult, with
 * true after a delete and false after an edit.
 */
package com.spark.halo.sleepsure.ui.editbaby;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBabyPresenter extends BaseRealmPresenter {
    private static final String TAG = "a";
    EditBabyView view;
    EditBabyActivity activity;

    public EditBabyPresenter(EditBabyView view, EditBabyActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    /**
     * Deletes on the server first. The local Realm row, the in-memory list entry and the cached
     * bitmaps change only when the reply carries code 0.
     */
    public void deleteBaby(BabyBean baby) {
        SharedPreferences prefs = PreferenceUtil.getPreferences(activity);
        String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        view.showLoading(true);
        // The request runs on the io scheduler and its callbacks arrive on the main thread, so
        // they can touch the view directly; the id goes out as its decimal string.
        api.deleteBaby(token, baby.realmGet$babyid() + "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<ApiResponse>() {
                    @Override
                    public void onNext(ApiResponse value) {
                        handleResponse(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.showMessage("error:" + e.getMessage());
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(ApiResponse result) {
                        // The loading indicator is switched off as soon as a response arrives,
                        // before its code is examined.
                        view.showLoading(false);
                        if (result.code == 0) {
                            // The baby is deleted from the local database only after the
                            // server confirms the delete. The cached bitmaps are dropped so the
                            // removed baby's photo is not shown again.
                            asyncTask = accountRepo.deleteBaby(baby.realmGet$babyid(), new RealmRepository.Callback() {
                                @Override
                                public void onSuccess() {
                                    Logger.error(TAG, "The database deletes baby successfully!");
                                    // This runs once Realm has removed the row; the same bean is
                                    // then dropped from the user's in-memory list, so code reading
                                    // MyApplication.user matches the database without a reload.
                                    MyApplication.user.realmGet$babyBeanList().remove(baby);
                                    MyApplication.photoBitmap = null;
                                    MyApplication.thumbBitmap = null;
                                    activity.finishWithDeleteResult(true);
                                }

                                @Override
                                public void onError(String error) {
                                    Logger.error(TAG, "Failed to delete baby from database:" + error);
                                }
                            });
                        } else if (result.code == 104) {
                            view.showToast("error:" + "login is invalid");
                        }else {
                            view.showToast(result.message);
                        }
                    }
                });
    }

    /**
     * Sends every field as a multipart form parameter together with the two files, then replaces
     * the local copy with the bean the server returns. Dates arrive as MM/dd/yyyy text and are
     * sent as millisecond values from DateUtils. Numbers go through string concatenation, so a
     * weight of 3.5 is sent as the text 3.5.
     */
    protected void editBaby(int babyid, String name, int gender, double birth_weight, double birth_length, String birthday, String dueDate, boolean birthDayDefaultSelected, File fileIcon, File file) {
        SharedPreferences prefs = PreferenceUtil.getPreferences(activity);
        String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("babyid", babyid + "");
        params.put("name", name);
        params.put("gender", gender + "");
        params.put("birthday", DateUtils.parseTimeMillis(birthday, format) + "");
        // A DateUtils result of -1 is sent as an empty due_date; any other result is sent as its
        // millisecond value. The conversion runs twice with the same inputs.
        params.put("due_date", DateUtils.parseTimeMillisIfEnabled(dueDate, format, birthDayDefaultSelected) == -1 ? "" : DateUtils.parseTimeMillisIfEnabled(dueDate, format, birthDayDefaultSelected) + "");
        params.put("birth_weight", birth_weight + "");
        params.put("birth_length", birth_length + "");

        // The birthday millis are formatted back to MM/dd/yyyy and logged, so the round trip of
        // the conversion shows in the log.
        Date dateStamp = new Date();
        dateStamp.setTime(DateUtils.parseTimeMillis(birthday, format));
        Log.e(TAG, "birthday:" + format.format(dateStamp));
        Log.e(TAG, "fileIcon:" + fileIcon);
        Log.e(TAG, "file:" + file);

        LoadingDialog.showLoading(activity);
        HttpClient.getInstance().postMultipart(ApiUrls.EDIT_BABY_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(Call call, Response response, String responseString) {
                LoadingDialog.dismissLoading();
                Log.e(TAG, "onSuccess = " + responseString);
                try {
                    // The reply is read as raw JSON: code picks the branch, data holds the updated
                    // baby and msg holds the error text.
                    JSONObject jsonObject = new JSONObject(responseString);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        Gson gson = new Gson();
                        // Gson maps the data object onto BabyBean, and the same addBaby call that
                        // adds a baby writes the edited one to Realm.
                        BabyBean baby = gson.fromJson(jsonObject1.toString(), BabyBean.class);
                        asyncTask = accountRepo.addBaby(baby, new RealmRepository.Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.error(TAG, "Edit baby successful");
                                // Walks the list from the end, so removing index i never shifts an
                                // entry that is still to be checked. Every bean with the edited id
                                // is removed, and the server's bean is then inserted at position 0
                                // as the first baby.
                                for (int i = MyApplication.user.realmGet$babyBeanList().size() - 1; i >= 0; i--) {
                                    if (MyApplication.user.realmGet$babyBeanList().get(i).realmGet$babyid() == babyid) {
                                        MyApplication.user.realmGet$babyBeanList().remove(i);
                                    }
                                }
                                MyApplication.user.realmGet$babyBeanList().add(0, baby);
                                accountRepo.closeRealm();
                                activity.finishWithDeleteResult(false);
                            }

                            @Override
                            public void onError(String error) {
                                Logger.error(TAG, "Edit baby failed" + error);
                            }
                        });
                    } else if (code == 104) {
                        view.showToast("error:" + "login is invalid");
                    } else {
                        view.showToast(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.showToast("error:" + e.getMessage());
                }
            }

            @Override
            protected void onError(Call call, int errorCode, Exception exception) {
                Log.e(TAG, "Exception = " + exception.getMessage());
                view.showMessage("error:" + errorCode + ":" + exception.getMessage());
            }

            @Override
            protected void onFailure(okhttp3.Call request, IOException exception) {
                super.onFailure(request, exception);
                Logger.error(TAG, "onFailure（）：" + exception.toString());
                view.showMessage("Something went wrong, please try again later.");
            }
        }, params, fileIcon, file);
    }
}
