/*
 * Sends edit and delete requests for a baby to the server and, when the server answers with code
 * 0, mirrors the change into the local repository and into the user held by MyApplication.
 * Deletion goes through the reactive api, with the network call on an io thread and results on the
 * main thread; saving posts a multipart form with two image files through HttpClient. Both read
 * the login token from preferences and report failures to the EditBabyView as toasts or messages.
 * The latest repository task is stored in the inherited asyncTask field.
 */
package com.spark.halo.sleepsure.ui.main.fragment.editbaby;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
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

  EditBabyView view;

  MainActivity activity;

  private static final String TAG = "c";

  public EditBabyPresenter(EditBabyView view, MainActivity activity) {
    this.view = view;
    this.activity = activity;
  }

  public void deleteBaby(final BabyBean babyBean){
    // A missing token is sent as an empty string, and the server's reply decides the outcome.
    String loginToken = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
    // Loading is hidden again in handleResponse and in onError; onComplete does nothing.
    view.showLoading(true);
    api.deleteBaby(loginToken, babyBean.realmGet$babyid() + "")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableObserver() {
          @Override
          public void onNext(Object object) {
            handleResponse((ApiResponse) object);
          }


          public void handleResponse(ApiResponse apiResponse) {

            view.showLoading(false);
            // Code 0 deletes locally; 104 shows a fixed login message; any other code shows the
            // server's message.
            if (apiResponse.code == 0) {
              // The baby is deleted from the local store. On success the in-memory list
              // drops this baby, the cached photos are cleared, and the app moves to
              // AddBabyActivity, finishing MainActivity.
              asyncTask = accountRepo.deleteBaby(babyBean.realmGet$babyid(), new RealmRepository.Callback() {
                        @Override
                        public void onSuccess() {
                          Logger.error(TAG, "Baby deleted successfully！");
                          // Removing the object from the in-memory list keeps MyApplication.user
                          // in step with the store before the app switches to the add-baby flow.
                          MyApplication.user.realmGet$babyBeanList().remove(babyBean);
                          MyApplication.photoBitmap = null;
                          MyApplication.thumbBitmap = null;
                            Intent intent = new Intent(activity, AddBabyActivity.class);
                            activity.startActivity(intent);
                            activity.finish();

                        }

                        @Override
                        public void onError(String errorMsg) {
                          Logger.error(TAG, "Failed to delete baby：" + errorMsg);
                        }
                      }
              );
            }else if(apiResponse.code == 104) {
              view.showToast("error:login is invalid");

            }else {
              view.showToast( apiResponse.message);
            }
          }

          @Override
          public void onError(Throwable e) {
            view.showLoading(false);
            view.showMessage("error:" + e.getMessage());
            Logger.error(TAG, Log.getStackTraceString(e));
          }

          @Override
          public void onComplete() {

          }
        });
  }


  protected void saveBaby(int babyid , String babyName, int gender, double weight, double height,  String birthday, String dueDate,
                          boolean isDueDate, File fileIcon, File file) {
    String loginToken = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    // Every value travels as a string form field; numbers become strings through concatenation.
    final Map<String, String> map = new HashMap<>();
    map.put("token", loginToken);
    map.put("babyid", babyid + "");
    map.put("name", babyName);
    map.put("gender",gender+"");
    // Birthday text in MM/dd/yyyy, as the fragment writes it, becomes epoch milliseconds.
    map.put("birthday", DateUtils.parseTimeMillis(birthday, dateFormat)+"");

    // -1 means no due date and is sent as an empty field; otherwise the same parse is repeated to
    // send its millisecond value.
    long pregnancy = DateUtils.parseTimeMillisIfEnabled(dueDate, dateFormat, isDueDate);
    map.put("due_date", pregnancy==-1 ? "":DateUtils.parseTimeMillisIfEnabled(dueDate, dateFormat, isDueDate)+"");

    // Weight arrives in ounces and height in inches, as converted by the fragment.
    map.put("birth_weight", weight+"");
    map.put("birth_length",height+"");

    // Used only to log the parsed birthday.
    Date date = new Date();
    date.setTime(DateUtils.parseTimeMillis(birthday, dateFormat));
    Log.e(TAG, "birthday:"+dateFormat.format(date));

    Log.e(TAG,"fileIcon:"+fileIcon);
    Log.e(TAG,"file:"+file);


    // Dismissed in each of the three callbacks, so every outcome clears it.
    LoadingDialog.showLoading(activity);
    HttpClient.getInstance().postMultipart(ApiUrls.EDIT_BABY_URL, new LoggingCallback<String>(activity)
    {
          @Override
          protected void onSuccess(Call call, Response response, String rtnStr) {
              LoadingDialog.dismissLoading();

              Log.e(TAG, "onSuccess = " + rtnStr);
              try {
                JSONObject jsonObject = new JSONObject(rtnStr);
                // A missing code makes getInt throw JSONException, which lands in the catch and
                // shows the generic message.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                  JSONObject dataObject = jsonObject.getJSONObject("data");
                  // The server returns the updated baby under data; Gson maps it onto BabyBean and
                  // addBaby stores it locally.
                  final BabyBean baby = new Gson().fromJson(dataObject.toString(),BabyBean.class);
                  asyncTask = accountRepo.addBaby(baby, new RealmRepository.Callback() {
                    @Override
                    public void onSuccess() {
                      Logger.error(TAG, "Baby edit success！");

                      // Index 0 is where EditBabyFragment reads the baby from, so the edited
                      // record replaces the entry there.
                      MyApplication.user.realmGet$babyBeanList().set(0,baby);
                      // The view and the account screen are updated only after the local store
                      // succeeds; a store error is just logged.
                      view.onBabySaved(baby.realmGet$name());
                      activity.showAccountFragment();
                      accountRepo.closeRealm();
                    }

                    @Override
                    public void onError(String errorMsg) {
                      Logger.error(TAG, "Edit baby failed：" + errorMsg);
                    }
                  });
                }
                else if(code == 104) {
                  view.showToast("error:login is invalid");

                }else {
                  view.showToast(jsonObject.getString("msg"));
                }
              } catch (JSONException e) {
                e.printStackTrace();
                view.showMessage("Something went wrong, please try again later.");
              }
          }

          @Override
          protected void onFailure(Call call, IOException e) {
            // The base callback handles the failure first; then the dialog is dismissed and the
            // user is told.
            super.onFailure(call, e);
            LoadingDialog.dismissLoading();
            Logger.error(TAG,"onFailure（）："+e.toString());
            view.showMessage("Something went wrong, please try again later.");
          }

          @Override
          protected void onError(Call call, int errorCode, Exception e) {
              // Server-side or parse errors show their code and message.
              LoadingDialog.dismissLoading();
              Log.e(TAG, "Exception = " + e.getMessage());
              view.showMessage("error:" + errorCode + ":" + e.getMessage());
          }
        }
        ,map, fileIcon,file);
  }



}
