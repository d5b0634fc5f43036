/*
 * Shows the signed-in user's account from the shared MyApplication.user and offers renaming, a
 * password change, account deletion and a way back. The name, password and delete dialogs are all
 * started with request code 12133, and onActivityResult tells them apart by result code. A
 * confirmed delete posts the stored token and the user's email. On success it wipes the saved
 * login preferences, disconnects the socket, opens SignUpActivity with a logout flag and finishes
 * MainActivity.
 */
package com.spark.halo.sleepsure.ui.main.fragment.edituseraccount;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.DeleteAccountDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.change_name.ChangeNameDialog;
import com.spark.halo.sleepsure.ui.dialog.change_password.ChangePasswordDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserAccountFragment extends Fragment implements View.OnClickListener
, CompoundButton.OnCheckedChangeListener{
    /**
     * Cached so the layout is inflated once; onCreateView detaches it from a previous parent,
     * because a View can only have one parent.
     */
    private View rootView;
    private String tag = EditUserAccountFragment.class.getSimpleName();
    MainActivity activity;
    int stateFlag = 1;
    TextView accountTypeTv;
    TextView accountIdTv;
    TextView accountNameTv;
    public EditUserAccountFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; the reference is used for navigation, dialogs and the
        // callbacks.
        activity = ((MainActivity) getActivity());
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_user_accounts, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        initViews(rootView);
        return rootView;
    }

    protected void initViews(View view) {
        accountTypeTv =view.findViewById(R.id.account_type_tv);
        accountIdTv =view.findViewById(R.id.account_id_tv);
        accountNameTv =view.findViewById(R.id.account_name_tv);
        view.findViewById(R.id.account_name_ll).setOnClickListener(this);
        view.findViewById(R.id.change_password_ll).setOnClickListener(this);
        view.findViewById(R.id.delete_account_bt).setOnClickListener(this);
        view.findViewById(R.id.back_bt).setOnClickListener(this);
        // accountType 0 shows the primary label; any other value shows the secondary label.
        if (MyApplication.user.realmGet$accountType() == 0){
            accountTypeTv.setText(R.string.Primary_Account);
        }else{
            accountTypeTv.setText(R.string.Secondary_Account);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_name_ll:
                   // The name dialog answers with result code 20027 and the new name as an extra.
                   Intent intent = new Intent(activity, ChangeNameDialog.class);
                   startActivityForResult(intent, 12133);
                break;
            case R.id.back_bt:
                // The back target depends on the account type: 0 goes to the user-accounts list,
                // anything else goes to the account screen.
                if (MyApplication.user.realmGet$accountType() == 0){
                    activity.showUserAccountsFragment();
                }else{
                    activity.showAccountFragment();
                }
                break;
            case R.id.change_password_ll:
                   Intent changePasswordIntent = new Intent(activity, ChangePasswordDialog.class);
                   startActivityForResult(changePasswordIntent, 12133);
                break;
            case R.id.delete_account_bt:
                Intent deleteAccountDialogIntent = new Intent(activity, DeleteAccountDialog.class);
                // Type 2 here, whereas the secondary-account screen passes 3 to the same dialog.
                deleteAccountDialogIntent.putExtra("DeleteAccountDialog.DELETE_TYPE_EXTRA", 2);
                startActivityForResult(deleteAccountDialogIntent, 12133);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded from MyApplication.user on each resume, so changes made while paused show up;
        // onResume follows onCreateView, so the text views are already bound.
        accountIdTv.setText(MyApplication.user.realmGet$email());
        accountNameTv.setText(MyApplication.user.realmGet$first_name());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three dialogs share request code 12133, so the result code alone selects the branch.
        if (requestCode ==12133 && resultCode== 20027) {
            String newName = data.getStringExtra("ChangeNameDialog.NEW_NAME_EXTRA");
            // Only the label is updated here; the next onResume sets it again from
            // MyApplication.user.
            accountNameTv.setText(newName);
        }else if(requestCode ==12133 && resultCode == 20037){
            // Password changed: nothing to refresh here
        }else if(requestCode ==12133 && resultCode==14379){
            // A delete result without data is ignored.
            if (data == null) {
                return;
            }
            if (data.getBooleanExtra("DeleteAccountDialog.DELETE_STATUS_EXTRA",false)){
                // The current user's email is sent as the account to delete.
                logoutAccount(MyApplication.user.realmGet$email());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * 登出账号
     */
    public void logoutAccount(String account) {
        // The token is read fresh for each call and is an empty string if none is stored.
        final String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("account", account);
        // Dismissed at the start of onSuccess and inside the UI-thread runnables of onError and
        // onFailure.
        LoadingDialog.showLoading(activity);
        HttpClient.getInstance().post(ApiUrls.DELETE_ACCOUNT_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(final Call call, final Response response, final String responseBody) {
                Log.e(tag,"onSuccess = " + responseBody);
                LoadingDialog.dismissLoading();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
                        SharedPreferences.Editor editor = preferences.edit();
                        // On SharedPreferences, putString with null removes the key, so token,
                        // email and password are cleared; registered is set false and remember-me
                        // is set to 0, and apply writes all of them asynchronously.
                        editor.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                        editor.putString("com.spark.halo.sleepsure.PREF_EMAIL", null);
                        editor.putString("com.spark.halo.sleepsure.PREF_PASSWORD", null);
                        editor.putBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", false);
                        editor.putInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", 0);
                        editor.apply();
                        // The socket is closed before navigating away from the signed-in screens.
                        SocketManager.disconnect();
                        // SignUpActivity gets the logout flag, and MainActivity is then finished
                        // so it is not left on the back stack.
                        Intent loginIntent = new Intent(activity, SignUpActivity.class);
                        loginIntent.putExtra(IntentKeys.EXTRA_FROM_LOGOUT, true);
                        startActivity(loginIntent);
                        activity.finish();
                    } else if(code == 104){
                        ToastUtil.showCenteredToast(activity, "error:login is invalid");
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.showLongToast(activity, msg);
                    }
                } catch (JSONException e) {
                    // A parse failure is only printed; the loading dialog is already gone, so the
                    // user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(final Call call, final int responseCode, final Exception exception) {
                // The exception may be null here, so the ternary drops the message part; with code
                // 500 and no exception the text is "error:500 !!!".
                Log.e(tag,"Exception = " + "error:" + responseCode +  ((exception == null) ? "" : ":" + exception.getMessage()) + " !!!");
                // Posted to the UI thread so the dialog and toast are touched from the main
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(activity, "error:" + responseCode + ((exception == null) ? "" : ":" + exception.getMessage()) + " !!!");
                    }
                });
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                // The parent handler runs before the local logging and the UI-thread cleanup.
                super.onFailure(call, e);
                Logger.error(tag,"onFailure（）："+e.toString());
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
