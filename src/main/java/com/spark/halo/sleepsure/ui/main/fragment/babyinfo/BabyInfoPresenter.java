/*
 * Backs the baby-info screen: it spins two loading icons on request, saves a baby's details to the
 * server, and then mirrors the saved record locally. uploadPhoto sends the stored user token, the
 * bean's fields and two image files as one multipart request. A reply with code 0 is parsed into a
 * new BabyBean and written through accountRepo. Only after that write succeeds is the bean swapped
 * into MyApplication.user's baby list and shown on the view. Any other code reports a login error
 * or the server's message.
 */
package com.spark.halo.sleepsure.ui.main.fragment.babyinfo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyInfoPresenter extends BaseRealmPresenter {

  private static final String TAG = "c";

  Activity activity;
  BabyInfoView infoView;
  /**
   * True while the heart image has a rotation attached, so a second start call returns early
   * instead of replacing the running one.
   */
  boolean isSpinning;
  /**
   * Guards setPositionLoading the same way isSpinning guards setHeartLoading.
   */
  boolean isSpinningAlt;


  /**
   * The view receives every result and error, and the activity supplies preferences, the loading
   * dialog and the HTTP callback's context.
   */
  public BabyInfoPresenter(BabyInfoView infoView, Activity activity) {
    super();
    this.infoView = infoView;
    this.activity = activity;
  }

  /**
   * The flag stops a repeat call from restarting a running spin. One turn about the view's centre
   * takes 12 s, and a repeat count of -1 repeats it with no end. setPositionLoading keeps its own
   * flag, so two images can spin independently.
   */
  public void setHeartLoading(boolean spinning, ImageView imageView) {
    if (spinning) {
      if (isSpinning) return;
      isSpinning = true;
      RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
          0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      LinearInterpolator lin = new LinearInterpolator();
      rotateAnimation.setInterpolator(lin);
      rotateAnimation.setDuration(12000);
      rotateAnimation.setRepeatCount(-1);
      rotateAnimation.setFillAfter(true);
      rotateAnimation.setStartOffset(0L);
      imageView.setAnimation(rotateAnimation);
    } else {
      isSpinning = false;
      // Clearing the flag along with the animation lets the next start call build a fresh
      // rotation.
      imageView.clearAnimation();
    }
  }

  public void setPositionLoading(boolean spinning, ImageView imageView) {
    if (spinning) {
      if (isSpinningAlt) return;
      isSpinningAlt = true;
      RotateAnimation rotateAnimation =
          new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      LinearInterpolator lin = new LinearInterpolator();
      rotateAnimation.setInterpolator(lin);
      rotateAnimation.setDuration(12000);
      rotateAnimation.setRepeatCount(-1);
      rotateAnimation.setFillAfter(true);
      rotateAnimation.setStartOffset(0L);
      imageView.setAnimation(rotateAnimation);
    } else {
      isSpinningAlt = false;
      imageView.clearAnimation();
    }
  }

  //保存新宝宝数据（更新宝宝信息、新增宝宝）
  protected void uploadPhoto(final BabyBean babyBean, File imageFile, File djiImageFile) {
    // The token comes from app preferences and falls back to an empty string when none is stored.
    SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
    String token = preferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
    Map<String, String> params = new HashMap<>();
    params.put("token", token);
    // Numeric fields become strings by concatenation, so a babyid of 7 is sent as "7".
    params.put("babyid", babyBean.realmGet$babyid() + "");
    params.put("name", babyBean.realmGet$name());
    params.put("gender", babyBean.realmGet$gender() + "");
    params.put("birthday", babyBean.realmGet$birthdayTime() + "");
    params.put("due_date", babyBean.realmGet$dueDateTime());
    params.put("birth_weight", babyBean.realmGet$weight() + "");
    params.put("birth_length", babyBean.realmGet$height() + "");
    Log.e(TAG, "babyBean:" + babyBean.toString());
    // Both loading signals are raised before the request, and each of the three callbacks
    // dismisses the dialog.
    LoadingDialog.showLoading(activity);//loading
    infoView.setSaving(true);//loading

    HttpClient.getInstance().postMultipart(ApiUrls.EDIT_BABY_URL, new LoggingCallback<String>(activity) {

      @Override protected void onSuccess(Call call, Response response, String body) {
        LoadingDialog.dismissLoading();//loading
        Log.e(TAG, "onSuccess = " + body);
        JSONObject object;
        try {
          object = new JSONObject(body);
          // The code field picks the branch: 0 saves the returned baby, 104 reports an invalid
          // login, and any other code shows the server's msg text.
          int code = object.getInt("code");
          if (code == 0) {
            JSONObject data = object.getJSONObject("data");//获取含有新增或编辑后的baby数据的data
            final BabyBean newBean = new Gson().fromJson(data.toString(), BabyBean.class);
            // The bean built from the server's `data` is stored first. Only once the write
            // succeeds does it replace its old entry, at index 0 of the user's list, where other
            // screens read the current baby with get(0). If the write fails, neither the list nor
            // the view changes.
            asyncTask = accountRepo.addBaby(newBean, new RealmRepository.Callback() {
              @Override public void onSuccess() {
                Logger.error(TAG, "Baby data updated in DB！");
                // The loop runs backwards so that removing index i does not shift entries still to
                // be checked, and it drops every entry with the same babyid. For example, [A(5),
                // B(7), C(5)] with a new id of 5 loses index 2 and then index 0, leaving [B], and
                // becomes [new, B] after the insert.
                for (int i = MyApplication.user.realmGet$babyBeanList().size() - 1; i >= 0; i--) {
                  if (MyApplication.user.realmGet$babyBeanList().get(i).realmGet$babyid() == newBean.realmGet$babyid()) {
                    MyApplication.user.realmGet$babyBeanList().remove(i);
                  }
                }
                MyApplication.user.realmGet$babyBeanList().add(0, newBean);
                infoView.showBabyBean(newBean);
                // The repository's Realm is closed only after the list and view have been updated.
                accountRepo.closeRealm();
              }

              @Override public void onError(String error) {
                // The failure is only logged, so no message reaches the user from this path.
                Logger.error(TAG, "Failed to update baby data in DB：" + error);
              }
            });
          } else if (code == 104) {
            infoView.showLoginError("error:" + "login is invalid");
          }else {
            infoView.showToast(object.getString("msg"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          infoView.setSaving(false);
          infoView.showMessage("Something went wrong, please try again later.");
        }
      }

      // Receives a status code and an exception, and the exception's text is shown as it is.
      @Override protected void onError(Call call, int statusCode, Exception e) {
        LoadingDialog.dismissLoading();//loading
        Log.e(TAG, "Exception = " + e.getMessage());
        infoView.showMessage(e.getMessage());
      }

      @Override protected void onFailure(Call call, IOException e) {
        // The base callback's own failure handling runs before the dialog is dismissed.
        super.onFailure(call, e);
        LoadingDialog.dismissLoading();//loading
        Logger.error(TAG, "onFailure（）：" + e.toString());
        infoView.showMessage("Something went wrong, please try again later.");
      }
    }, params, imageFile, djiImageFile);
  }

}
