/*
 * Activity shown as a dialog for choosing kilograms/centimeters or pounds/inches and saving the
 * choice to the server. The unit code from the intent selects a wheel position. Save turns the
 * position back into a code and posts it, with the stored token, to ApiUrls.SET_UNIT_URL while a
 * non-cancelable loading dialog is shown. When the response has code 0, the app-wide user gets the
 * new unit and the dialog returns it with result code 20008. Server error codes and transport
 * failures hide the loading dialog and show a toast, leaving this dialog open.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitOfMeasureDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "UnitOfMeasureDialog";
    private TextView titleView;
    private StringScrollPicker picker;
    protected String[] unitItems;
    /**
     * Unit code 1 is kilograms/centimeters and 2 is pounds/inches, matching the order of
     * unitItems.
     */
    int unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_languge);
        // Defaults to 1 when the extra is absent.
        unit = getIntent().getIntExtra("UnitOfMeasureDialog.UNIT_EXTRA", 1);
        initViews();
    }

    protected void initViews(){
        titleView = (TextView) findViewById(R.id.title_tv);
        picker = (StringScrollPicker) findViewById(R.id.select_view);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);
        titleView.setText(R.string.Units_of_Measure);
        populateUnits();
    }


    private  void populateUnits(){

        unitItems = new String[]{getString(R.string.KILOGRAMS_CENTIMETERS), getString(R.string.POUNDS_INCHES)};
        picker.setData(new ArrayList<String>(Arrays.asList(unitItems)));
        // 设置选中那个位置item
        int unitIndex = unit - 1;


        // Code 1 maps to position 0 and code 2 to position 1; no clamping is done here, so a code
        // of 0 would give position -1.
        picker.setSelectedPosition(unitIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_bt:
                finish();
                break;

            case R.id.save_bt:
                // Reverses the mapping, so position 1 becomes code 2. This local shadows the
                // field, which keeps the value read from the intent.
                int unit = picker.getSelectedPosition() + 1;
                saveUnit(unit);
                break;

        }
    }



    public void saveUnit(int unit){
        SharedPreferences sharedPreferences=
                PreferenceUtil.getPreferences(UnitOfMeasureDialog.this);
        // Falls back to an empty token when none is stored; the request is still sent.
        String token = sharedPreferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");

        Map<String, String> paramMap = new HashMap<>();

        paramMap.put("token", token);
        paramMap.put("unit", "" + unit);

        // Not cancelable, so the user cannot close it while the request is in flight; each
        // callback path below dismisses it.
        LoadingDialog.showLoading(UnitOfMeasureDialog.this, false);
        // The anonymous callback captures the parameter unit, so it reports the value that was
        // sent rather than the field.
        HttpClient.getInstance().post(ApiUrls.SET_UNIT_URL, new LoggingCallback<String>(UnitOfMeasureDialog.this) {


            @Override
            protected void onSuccess(Call call, Response response, String responseJson) {

                // 恢复界面
                LoadingDialog.dismissLoading();

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseJson);
                    int errCode = jsonObject.getInt("code");
                    if(errCode == 0){
                        // Stores the new unit on MyApplication.user through realmSet$unit before
                        // the result is returned.
                        MyApplication.user.realmSet$unit(unit);

                        Intent intent = new Intent();
                        intent.putExtra("UnitOfMeasureDialog.UNIT_EXTRA", unit);
                        UnitOfMeasureDialog.this.setResult(20008, intent);
                        // onBackPressed finishes the activity with the result set above.
                        UnitOfMeasureDialog.this.onBackPressed();

                    }else{
                        LoadingDialog.dismissLoading();
                        // 104: login token is no longer valid
                        if(errCode == 104){
                            ToastUtil.showCenteredToast(UnitOfMeasureDialog.this,
                                    "error:login is invalid");
                        }else{
                            String msg = jsonObject.getString("msg");
                            ToastUtil.showLongToast(UnitOfMeasureDialog.this,
                                    "error:" + msg);
                        }

                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; the loading dialog is already gone, and no
                    // toast or result follows.
                    Log.e(TAG, "修改公英制结果 JSONException：" + e);
                    e.printStackTrace();
                }

                Log.e(TAG, "修改公英制结果：" +responseJson);

            }

            @Override
            protected void onError(Call call, int code, Exception e) {
                // The toast joins the code and the exception message as code:message.
                LoadingDialog.dismissLoading();
                // show error msg
                ToastUtil.showLongToast(UnitOfMeasureDialog.this, code + ":" + e.getMessage());

                Log.e(TAG, "修改公英制结果：" +  code + ":" + e.getMessage());
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                // The superclass handler runs first, then the dismiss and the toast are posted
                // through runOnUiThread.
                super.onFailure(call, e);
                Logger.error(TAG, "onFailure（）：" + e.toString());
                UnitOfMeasureDialog.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss loading dialog
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(UnitOfMeasureDialog.this,
                                "Something went wrong, please try again later.");
                    }
                });
            }

        }, paramMap);
    }
}
