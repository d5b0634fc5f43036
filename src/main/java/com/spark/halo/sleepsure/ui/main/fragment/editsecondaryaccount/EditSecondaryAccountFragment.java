/*
 * Shows one secondary account passed in through the fragment arguments and lets the user go back
 * or delete that account. Deleting is a two-step flow. A confirmation activity is started for a
 * result. Only a positive result sends a POST with the stored token and the account's userID. On a
 * success code, the shared secondary-user list on MyApplication.user is rebuilt from the server's
 * reply, and the host activity returns to the user-accounts screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.editsecondaryaccount;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.SecondaryUserBean;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.DeleteAccountDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSecondaryAccountFragment extends Fragment implements View.OnClickListener
, CompoundButton.OnCheckedChangeListener{
    /**
     * Cached across view recreations so the layout is inflated only once; onCreateView detaches it
     * from any old parent before returning it.
     */
    private View rootView;
    private String tag = EditSecondaryAccountFragment.class.getSimpleName();
    MainActivity activity;
    int stateFlag = 1;
    SecondaryUserBean accountBean;
    TextView accountIdTv;
    TextView accountNameTv;
    public EditSecondaryAccountFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity or this cast throws ClassCastException; the field is
        // used later by click handling and the network callbacks.
        activity = ((MainActivity) getActivity());
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_secondary_account, container, false);
        }
        // A View can have only one parent, so a cached rootView still attached to the previous
        // container would make the fragment manager's addView throw IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        Bundle bundle = getArguments();
        if (bundle != null){
            // The key must match the one the caller stores in the arguments; the bean is read
            // before initViews so the text views can be filled from it.
            accountBean = (SecondaryUserBean)bundle.getSerializable(
                    "EditSecondaryAccountsFragment.ACCOUNT_EXTRA");
            Log.e(tag,"accountBean:"+accountBean.toString());
        }else{
            Log.e(tag,"accountBean:null");
        }
        initViews(rootView);
        return rootView;
    }

    protected void initViews(View view) {

        accountIdTv =view.findViewById(R.id.account_id_tv);
        accountNameTv =view.findViewById(R.id.account_name_tv);
        view.findViewById(R.id.delete_account_bt).setOnClickListener(this);
        view.findViewById(R.id.back_bt).setOnClickListener(this);
        // Without arguments the two text views keep whatever the layout defines.
        if (accountBean != null){
            accountIdTv.setText(accountBean.realmGet$userID());
            accountNameTv.setText(accountBean.realmGet$firstName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                activity.showUserAccountsFragment();
                break;
            case R.id.delete_account_bt:
                   // The confirmation screen is an activity receiving type 3; its answer comes
                   // back to onActivityResult under request code 29014.
                   Intent intent = new Intent(activity, DeleteAccountDialog.class);
                   intent.putExtra("DeleteAccountDialog.DELETE_TYPE_EXTRA",3);
                   startActivityForResult(intent, 29014);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the delete confirmation dialog
        if (requestCode ==29014 && resultCode==14379) {
            // A matching result without data is ignored rather than read.
            if (data == null) {
                return;
            }
            // Deletion runs only when the dialog explicitly returns true; a missing extra reads as
            // false.
            if (data.getBooleanExtra("DeleteAccountDialog.DELETE_STATUS_EXTRA",false)){
                // Passes the bean read from the arguments in onCreateView.
                deleteSecondaryAccount(accountBean);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
    public void deleteSecondaryAccount(SecondaryUserBean accountBean) {
        // Falls back to an empty string when no token is stored, so the request is still sent and
        // the server decides.
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The account's userID goes under the "email" key; the concatenation turns the value into
        // a String.
        params.put("email", accountBean.realmGet$userID() + "");
        // Each callback branch below dismisses this loading dialog.
        LoadingDialog.showLoading(activity,false);
        HttpClient.getInstance().post(ApiUrls.DEL_SECONDARY_ACCOUNT_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(final Call call, final Response response, final String responseBody) {
                LoadingDialog.dismissLoading();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        // The list is cleared before refilling, so the server's list fully
                        // replaces the local one; if "data" has no secondaryUserList, the shared
                        // list ends up empty.
                        MyApplication.user.realmGet$secondaryUserList().clear();
                        if (dataObject.has("secondaryUserList")) {
                            JSONArray secondaryArray = dataObject.getJSONArray("secondaryUserList");
                            for (int l = 0; l < secondaryArray.length(); l++) {
                                JSONObject secondaryObject = secondaryArray.getJSONObject(l);
                                SecondaryUserBean secondaryUser = new SecondaryUserBean();
                                // Every rebuilt entry is marked accountType 1; a missing userKey,
                                // firstName or userID makes getInt or getString throw, leaving
                                // only the entries already added.
                                secondaryUser.realmSet$accountType(1);
                                secondaryUser.realmSet$userKey(secondaryObject.getInt("userKey"));
                                secondaryUser.realmSet$firstName(secondaryObject.getString("firstName"));
                                secondaryUser.realmSet$userID(secondaryObject.getString("userID"));
                                MyApplication.user.realmGet$secondaryUserList().add(secondaryUser);
                            }
                        }
                        // Returns to the accounts list only after a successful delete; other codes
                        // keep this screen open.
                        activity.showUserAccountsFragment();
                    } else if(code == 104) {
                        ToastUtil.showCenteredToast(activity, "error:login is invalid");
                    }else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.showLongToast(activity, "error:" + msg);
                    }
                } catch (JSONException e) {
                    Log.e(tag,"删除已注册二级账户结果 JSONException："+e);
                    e.printStackTrace();
                }
                // The raw body is logged on every path, including after a parse failure.
                Log.e(tag,"删除已注册二级账户结果结果："+responseBody);
            }

            @Override
            protected void onError(final Call call, final int responseCode, final Exception exception) {
                LoadingDialog.dismissLoading();
                // Shows the HTTP response code together with the exception message.
                ToastUtil.showLongToast(activity, "" + responseCode
                        + ":" + exception.getMessage());
                Log.e(tag,"删除已注册二级账户结果结果："+responseCode
                        + ":" + exception.getMessage());
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                // The parent handler runs first; the dialog and toast are then posted to the UI
                // thread through runOnUiThread.
                super.onFailure(call, e);
                Logger.error(tag,"Delete the registered secondary account onFailure（）："+e.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(activity, "Something went wrong, please try again later.");
                    }
                });
            }
        }, params);
    }
}
