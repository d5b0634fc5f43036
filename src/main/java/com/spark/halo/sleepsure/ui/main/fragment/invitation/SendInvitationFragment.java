/*
 * Lets the signed-in user invite a secondary account by email and records the invitation locally
 * once the server accepts it. The relation to the child is picked in a separate dialog activity
 * and kept in the relation field. On Send the email is checked, then sendInvitation posts the
 * stored token and the email and handles the reply. Request code 12981 is used for both the
 * relation picker and the success dialog shown after an accepted invite. onActivityResult
 * therefore acts on the result code: 19202 updates the relation, and 30187 returns to the user
 * accounts screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.invitation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.InactiveSecondaryUserBean;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.RelationToChildDialog;
import com.spark.halo.sleepsure.ui.dialog.SuccessDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.EmailValidator;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SendInvitationFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    MainActivity mainActivity;
    private View rootView;
    private String tag = SendInvitationFragment.class.getSimpleName();

    TextView relationText;
    LinearLayout relationLayout;

    EditText firstNameEdit;
    EditText emailEdit;

    int defaultRelation = 1;
    /**
     * -1 means no relation has been chosen yet. It is passed to the picker as the current value,
     * and it is what gets stored if Send is pressed before choosing.
     */
    int relation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_send_invitation, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View rootView) {

        firstNameEdit = rootView.findViewById(R.id.first_name_et);
        emailEdit = rootView.findViewById(R.id.email_et);
        relationLayout = rootView.findViewById(R.id.relation_to_child_ll);
        relationText = rootView.findViewById(R.id.relation_to_child_tv);

        relationLayout.setOnClickListener(this);
        rootView.findViewById(R.id.send_bt).setOnClickListener(this);
        rootView.findViewById(R.id.back_bt).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        AccountBean accountBean = null;
        Intent intent;

        switch (v.getId()) {

            case R.id.send_bt:
                // An empty email and a malformed one each stop here with their own toast, so no
                // request is made.
                final String email = emailEdit.getText().toString();
                if(email.isEmpty()) {
                    ToastUtil.showLongToast(mainActivity, "please enter email.");
                    return;
                } else {
                    if(!EmailValidator.isValid(email)) {
                        ToastUtil.showLongToast(mainActivity, "Invalid email.");
                        return;
                    }
                }
                // The bean only carries relation and email into sendInvitation and is not kept
                // after this click.
                accountBean = new AccountBean();
                accountBean.realmSet$email(email);
                accountBean.realmSet$first_name("AaAcb");
                accountBean.realmSet$relation(relation);
                sendInvitation(accountBean.realmGet$relation(), accountBean.realmGet$email());
                break;

            case R.id.relation_to_child_ll:
                intent = new Intent(mainActivity, RelationToChildDialog.class);
                // The current choice, -1 at first, is handed to the picker.
                intent.putExtra("RelationToChildDialog.RELATION_EXTRA", relation);
                startActivityForResult(intent, 12981);
                break;

            case R.id.back_bt:
                mainActivity.showUserAccountsFragment();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 12981) {
            if(resultCode == 19202) {
                // The returned value indexes the relation_to_child string array, so it must be
                // within that array's bounds. 2 is used if the extra is absent.
                relation = data.getIntExtra("RelationToChildDialog.RELATION_EXTRA", 2);
                String[] relationToChild = mainActivity.getResources().getStringArray(R.array.relation_to_child);
                relationText.setText(String.format(relationToChild[relation]));

            } else if(resultCode == 30187) {
                mainActivity.showUserAccountsFragment();
            }
        }
    }

    public void sendInvitation(int relation, String email) {

        // The token comes from shared preferences and is empty if none is stored. Only token and
        // account are sent; the relation is kept only in the local bean below.
        final SharedPreferences sp = PreferenceUtil.getPreferences(mainActivity);
        String token = sp.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("account", email);
        // The loading dialog shown here is dismissed in each of the three callbacks below.
        LoadingDialog.showLoading(mainActivity, false);

        HttpClient.getInstance().post(ApiUrls.ADD_SECONDARY_ACCOUNT_URL, new LoggingCallback<String>(mainActivity) {

            @Override
            protected void onSuccess(Call call, Response response, String returnStr) {
                LoadingDialog.dismissLoading();
                try {
                    JSONObject jo = new JSONObject(returnStr);
                    int code = jo.getInt("code");
                    // Code 0 appends an inactive secondary user to the in-memory user's list. It
                    // then opens the success dialog under request code 12981, so that dialog's
                    // result returns through onActivityResult.
                    if(code == 0) {
                        InactiveSecondaryUserBean secondaryUserBean = new InactiveSecondaryUserBean();
                        secondaryUserBean.realmSet$accountType(1);
                        secondaryUserBean.realmSet$invitationEmail(email);
                        secondaryUserBean.realmSet$relation(relation);
                        MyApplication.user.realmGet$inactiveSecondaryUserBeanList().add(secondaryUserBean);
                        Intent intent = new Intent(mainActivity, SuccessDialog.class);
                        startActivityForResult(intent, 12981);
                    } else {
                        // Code 104 gets a fixed message, and any other nonzero code shows the
                        // server's msg. A reply lacking code, or lacking msg on this path, ends in
                        // the JSONException handler.
                        if(code == 104) {
                            ToastUtil.showCenteredToast(mainActivity, "error:login is invalid");
                        } else {
                            String msg = jo.getString("msg");
                            ToastUtil.showLongToast(mainActivity, "error:" + msg);
                        }
                    }

                } catch (JSONException e) {
                    // Unparsable replies are logged and the user is shown a generic message; the
                    // loading dialog is already gone.
                    Log.e(tag, "修改公英制结果 JSONException：" + e);
                    ToastUtil.showLongToast(mainActivity, "Something went wrong, please try again later.");
                    e.printStackTrace();
                }
                // Logged for every reply, whether or not it parsed.
                Log.e(tag, "修改公英制结果：" + returnStr);
            }

            @Override
            protected void onError(Call call, int status, Exception e) {
                // The toast joins the HTTP status and the exception message with a colon.
                LoadingDialog.dismissLoading();
                ToastUtil.showLongToast(mainActivity, status + ":" + e.getMessage());
                Log.e(tag, "修改公英制结果：" + status + ":" + e.getMessage());
            }

            @Override
            protected void onFailure(Call call, final IOException ioexception){
                // The parent handling runs first. The dialog dismissal and toast are then posted
                // with runOnUiThread, because views may only be changed on the main thread.
                super.onFailure(call, ioexception);
                Logger.error(tag, "onFailure（）：" + ioexception.toString());
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(mainActivity, "Something went wrong, please try again later.");
                    }
                });
            }
        }, params);
    }
}
