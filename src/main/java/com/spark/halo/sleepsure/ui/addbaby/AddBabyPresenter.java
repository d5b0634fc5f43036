/*
 * Checks and converts the add-baby form, then posts it to the server as a multipart request
 * together with the compressed icon and photo. saveBaby stops at the first missing field with a
 * toast, turns metric input into ounces and inches, turns dates into epoch milliseconds, and calls
 * addBaby. addBaby sends the form with the stored token. On server code 0 it replaces the global
 * user from the reply and stores the first baby through accountRepo. Only after that database
 * write succeeds does the view move to the next screen.
 */
package com.spark.halo.sleepsure.ui.addbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.DateUtils;
import com.spark.halo.sleepsure.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBabyPresenter extends BaseRealmPresenter {

    private AddBabyView view;
    SimpleDateFormat dateFormat;
    private final static String TAG = "a";
    public AddBabyPresenter(AddBabyView v) {
        super();
        view = v;
        // Parses the MM/dd/yyyy text the activity writes. The fixed English locale keeps parsing
        // the same under any device locale.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    }
    void saveBaby(final String name, final int gender, final String birthday, final boolean premature,
                  String due, final int unitSystem, String weightKg, String heightCm,
                  String weightLbs, String weightOz, String heightIn, Uri iconUri, Uri cameraUri, File cameraFile,AddBabyActivity mContext) {
        double weightOunce, heightInch;
        // Checks run in a fixed order: name, birthday, due date (only when premature), weight,
        // height. The first failure toasts and returns before any network call.
        if (name.equals("")) {
            view.showToast("Please enter a valid name.");
            return;
        }
        if (birthday.equals("")) {
            view.showToast("Enter baby’s birthday.");
            return;
        }
        if (premature && due.equals("")) {
            view.showToast("Enter due date.");
            return;
        }
        // Metric input is converted: 3.5 kg × 35.2739619 ≈ 123.46 oz, and 50 cm × 0.393700787402 ≈
        // 19.69 in.
        if (unitSystem == 1) {
            if (weightKg.equals("")) {
                view.showToast("Enter birth weight.");
                return;
            }

            if (heightCm.equals("")) {
                view.showToast("Enter birth height.");
                return;
            }

            double weightG = Double.parseDouble(weightKg);
            double heightCM = Double.parseDouble(heightCm);
            weightOunce = weightG * 35.2739619;
            heightInch = heightCM * 0.393700787402;

        } else {
            // Both the pound and the ounce text are required; the weight picker fills them
            // together.
            if (weightLbs.equals("") || weightOz.equals("")) {
                view.showToast("Enter birth weight.");
                return;
            }

            if (heightIn.equals("")) {
                view.showToast("Enter birth height.");
                return;
            }

            // The value combined from the ounce and pound texts is sent as the ounce weight.
            weightOunce = DateUtils.combineToValue(weightOz, weightLbs);
            heightInch = Double.parseDouble(heightIn);
        }
        //解析压缩处理 Icon
        File iconFile = ImageUtil.compressImageToFile(mContext, iconUri, null, true);
        // The icon comes from iconUri alone; the camera photo uses cameraUri together with
        // cameraFile, and the two calls pass different flags.
        File cameraPhotoFile = ImageUtil.compressImageToFile(mContext, cameraUri, cameraFile, false);
        // Birthday and due date become epoch milliseconds; the due date is parsed according to the
        // premature flag.
        addBaby(name, gender, DateUtils.parseTimeMillis(birthday, dateFormat),
            DateUtils.parseTimeMillisIfEnabled(due, dateFormat, premature), weightOunce, heightInch, iconFile, cameraPhotoFile, mContext);
    }

    /**
     * Posts a checked baby (epoch ms dates, -1 for no due date, ounces and inches) with its icon and
     * square photo files. The Account tab's add-baby form sends its baby through here too.
     */
    public void addBaby(String name, int gender, long birthday, long dueDate, double weightOunce, double heightInch,
                        File iconFile, File cameraPhotoFile, Context mContext) {

        // The token comes from the main shared prefs and is an empty string when none is stored.
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", token);
        parameters.put("name", name);
        parameters.put("gender", gender + "");
        parameters.put("birthday", birthday + "");
        // A due date of -1 is sent as an empty string.
        parameters.put("due_date", dueDate == -1 ? "" : dueDate + "");
        // Numbers are sent as Java double text, for example "19.68503937" for 50 cm.
        parameters.put("birth_weight", weightOunce + "");
        parameters.put("birth_length", heightInch + "");
        // the token is left out of the log
        Map<String, String> loggedParameters = new HashMap<>(parameters);
        loggedParameters.remove("token");
        Log.e(TAG,"babyBean:"+loggedParameters.toString());
        // The loading indicator is dismissed at the start of onSuccess.
        view.showLoading(true);
        HttpClient.getInstance().postMultipart(ApiUrls.ADD_BABY_URL, new LoggingCallback<String>(mContext) {
            @Override
            protected void onSuccess(Call call, Response response, String data) {
                LoadingDialog.dismissLoading();
                Log.e(TAG, "添加baby结果：" + data);
                try {
                    JSONObject joS = new JSONObject(data);
                    // 0 is success, 104 is an invalid login and goes to showError, and any other
                    // code shows the server's msg.
                    int add_baby_code = joS.getInt("code");
                    if (add_baby_code == 0) {// 返回成功数据
                        if (joS.has("data")) {
                            JSONObject dataObject = joS.getJSONObject("data");
                            AccountBean accountBean = new Gson().fromJson(dataObject.toString(), AccountBean.class);
                            // The global user is replaced before the database write is attempted.
                            MyApplication.user = accountBean;
                            BabyBean babyBean = new BabyBean();
                            // 保存 baby
                            if (accountBean.realmGet$babyBeanList() != null&&accountBean.realmGet$babyBeanList().size() > 0) {
                                // Only the first baby in the returned account is stored.
                                babyBean = accountBean.realmGet$babyBeanList().get(0);
                                accountRepo.addBaby(babyBean, new RealmRepository.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Navigation happens only after the database write
                                        // succeeds; a database error stays on the form with a
                                        // message.
                                        view.openNextScreen(GetStartedActivity.class);
                                        Logger.error(TAG,"Add baby DB Updated Successfully");
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Logger.error(TAG, "Add baby Failed to update DB："+msg);
                                        view.showMessage("Database error");
                                    }
                                });
                            } else view.showToast("no baby add !!!");
                        }else
                        {
                            view.showToast("error!!!");
                        }
                    }else if (add_baby_code == 104) {
                        view.showError("error:login is invalid");
                    }else {
                        String add_baby_msg = joS.getString("msg");
                        view.showToast( "error:"+add_baby_msg);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "添加baby结果 JSONException：" + e);
                    e.printStackTrace();
                    // A reply that is not valid JSON, or lacks "code", ends up here.
                    view.showMessage("Something went wrong, please try again later.");
                }
            }

            @Override
            protected void onError(Call call, int code, Exception e) {
                // Reports the error code and exception message.
                view.showMessage("error:"+ code+":" + e.getMessage());
                Log.e(TAG, "添加baby结果：" + code+":" + e.getMessage());
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                // Calls super first, then logs and shows a generic message.
                super.onFailure(call, e);
                Logger.error(TAG,"onFailure（）："+ e.toString());
                view.showMessage("Something went wrong, please try again later.");
            }
        }, parameters, iconFile, cameraPhotoFile);


    }
}
