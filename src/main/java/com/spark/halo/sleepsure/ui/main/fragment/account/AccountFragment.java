/*
 * Account settings screen hosted by MainActivity. onCreateView inflates the layout once and routes
 * row clicks to onClick, and onResume reloads the AccountBean from TrackerPresenter to refresh the
 * unit, language, visible rows and on-the-go switch. A click either navigates through
 * MainActivity, opens a dialog activity whose result returns under request code 12123 to
 * onActivityResult, or calls the presenter, which reports logout back through onLogout. The
 * language index and the on-the-go flag are static fields on MyApplication that other screens
 * share. Sharing the log copies it to external storage, shows a dialog and uploads it with RxJava
 * through LogUploader.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.response.UploadResponse;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.dialog.LanguageDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.UnitOfMeasureDialog;
import com.spark.halo.sleepsure.ui.editbaby.EditBabyActivity;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.LogUploader;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.views.switchbutton.SwitchButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Implements AccountView so TrackerPresenter, which is built with this fragment, can call onLogout
 * and the loading methods back.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AccountView {
    private View rootView;
    /**
     * Guard for onCheckedChanged: syncOnTheGoSwitch clears it while it sets the switch from code,
     * so only a user flip navigates. It starts false, so any change before the first onResume is
     * ignored.
     */
    private boolean isUserToggle;
    private String logTag = AccountFragment.class.getSimpleName();
    /**
     * Value 1 selects the kilogram and centimetre label and 2 the pound and inch label in
     * updateUnitText; 2 holds until onResume reads the account's unit.
     */
    int unitOfMeasure = 2;

    SwitchButton onTheGoSwitch;
    TextView languageText;
    TextView unitText;
    LinearLayout baby1Layout;
    LinearLayout baby2Layout;
    LinearLayout baby3Layout;
    TextView baby1NameText;
    TextView baby2NameText;
    TextView baby3NameText;
    LinearLayout addDeviceLayout;
    LinearLayout addNewDeviceLayout;
    BabyCheckerService_1 babyChecker;
    TrackerPresenter accountPresenter;
    AccountBean accountBean;
    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
    }
    Runnable errorRunnable;
    /**
     * Created in onCreateView, so it posts to the main thread's looper; uploadLog's doFinally
     * drops every callback still queued on it, errorRunnable included.
     */
    Handler handler;
    protected LogUploader logUploader;
    Dialog shareLogDialog;
    File logFile;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mainActivity = (MainActivity) getActivity();
        babyChecker = mainActivity.getBleService();
        // rootView outlives the fragment's view, so when the fragment returns it reuses the same
        // inflated tree instead of inflating again.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);
        }
        handler = new Handler();
        errorRunnable = new Runnable() {
            @Override
            public void run() {
                mainActivity.showMessage("Something went wrong, please try again later.");
            }
        };
        /* 移除rootView的parent */
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent. A reused rootView still attached to its old container
        // must be detached here, or the framework throws when it adds the returned view.
        if (parent != null){
            parent.removeView(rootView);
        }

        // A new presenter is made on each view creation and is given this fragment as its
        // AccountView.
        accountPresenter = new TrackerPresenter(this, mainActivity);
        logUploader = LogUploaderFactory.createApi("");

        /* 绑定资源 */
        bindViews(rootView);

        return rootView;
    }

    /**
     * Copies src to dst in one FileChannel.transferTo call, overwriting dst. Try-with-resources
     * closes both streams even when the copy fails; a missing src surfaces as
     * FileNotFoundException, which is an IOException.
     */
    public void copyFile(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Caches the views that onResume and the update methods change, then sends row clicks to
     * onClick and switch changes to onCheckedChanged. Every id must exist in fragment_account, or
     * findViewById returns null and the next call on it throws.
     */
    protected void bindViews(View view) {
        onTheGoSwitch = view.findViewById(R.id.on_the_go_switch);
        languageText = view.findViewById(R.id.laguage_tv);
        unitText = view.findViewById(R.id.unit_tv);
        baby1Layout = view.findViewById(R.id.baby_ll_1);
        baby2Layout = view.findViewById(R.id.baby_ll_2);
        baby3Layout = view.findViewById(R.id.baby_ll_3);
        baby1NameText = view.findViewById(R.id.baby_name_1_tv);
        baby2NameText = view.findViewById(R.id.baby_name_2_tv);
        baby3NameText = view.findViewById(R.id.baby_name_3_tv);
        addDeviceLayout = view.findViewById(R.id.add_device_ll);
        addNewDeviceLayout = view.findViewById(R.id.add_new_device_ll);
        onTheGoSwitch.setOnCheckedChangeListener(this);

        //test_calibration_ll
        view.findViewById(R.id.test_calibration_ll).setOnClickListener(this);

        //language_ll
        view.findViewById(R.id.language_ll).setOnClickListener(this);

        //unit_ll
        view.findViewById(R.id.unit_ll).setOnClickListener(this);

        // 宝宝相关

        //edit_baby_1_ll
        view.findViewById(R.id.edit_baby_1_ll).setOnClickListener(this);
        view.findViewById(R.id.edit_baby_2_ll).setOnClickListener(this);
        view.findViewById(R.id.edit_baby_3_ll).setOnClickListener(this);
        view.findViewById(R.id.add_baby_tv).setOnClickListener(this);

        //user_account_ll
        view.findViewById(R.id.user_account_ll).setOnClickListener(this);
        view.findViewById(R.id.add_device_ll).setOnClickListener(this);
        view.findViewById(R.id.add_new_device_ll).setOnClickListener(this);


        //firmware_update_ll
        view.findViewById(R.id.firmware_update_ll).setOnClickListener(this);

        //remove_device_ll
        view.findViewById(R.id.remove_device_ll).setOnClickListener(this);

        //help_ll
        view.findViewById(R.id.help_ll).setOnClickListener(this);

        //instructions_ll
        view.findViewById(R.id.instructions_ll).setOnClickListener(this);

        //privacy_policy_ll
        view.findViewById(R.id.privacy_policy_ll).setOnClickListener(this);

        //share_log_ll
        view.findViewById(R.id.share_log_ll).setOnClickListener(this);

        //log_out_bt
        view.findViewById(R.id.log_out_bt).setOnClickListener(this);
    }

    /**
     * Maps MyApplication.selectedIndex 0 to 3 to a language label; any other index leaves the
     * previous text in place.
     */
    private void updateLanguageText() {
        /* 更新语言*/
        if (MyApplication.selectedIndex == 0) {
            languageText.setText(R.string.English_US);
        } else if (MyApplication.selectedIndex == 1) {
            languageText.setText(R.string.French);
        } else if (MyApplication.selectedIndex == 2) {
            languageText.setText(R.string.Spanish);
        } else if (MyApplication.selectedIndex == 3) {
            languageText.setText(R.string.Chinese_Mandarin);
        }
    }

    private void updateUnitText() {
        // A unit that is neither 1 nor 2 leaves the label unchanged, e.g. 0 from a result that
        // lacks the extra.
        if (unitOfMeasure == 1) {
            unitText.setText(R.string.Kilograms_kgs_n_Centimeters_cm);
        } else if (unitOfMeasure == 2) {
            unitText.setText(R.string.Pounds_lbs_n_Inches_in);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.test_calibration_ll:
                accountPresenter.startCalibration(accountBean);
                break;
            // The language and unit dialogs share request code 12123 and are told apart by result
            // code in onActivityResult. Each one receives the current value as an extra.
            case R.id.language_ll:
                Intent intent = new Intent(mainActivity, LanguageDialog.class);
                intent.putExtra("LanguageDialog.LANGUAGE_EXTRA", MyApplication.selectedIndex);
                startActivityForResult(intent, 12123);
                break;
            case R.id.unit_ll:
                intent = new Intent(mainActivity, UnitOfMeasureDialog.class);
                intent.putExtra("UnitOfMeasureDialog.UNIT_EXTRA", unitOfMeasure);
                startActivityForResult(intent, 12123);
                break;
            case R.id.edit_baby_1_ll:
                startActivityForResult(new Intent(mainActivity, EditBabyActivity.class), 12123);
                break;
            case R.id.add_baby_tv:
                mainActivity.showAddBabyFragment();
                break;
            case R.id.user_account_ll:
                // Account type 0 opens the user accounts list and any other type opens the edit
                // screen. accountBean is set in onResume, so this relies on onResume having run
                // first.
                if (accountBean.getAccountType() == 0) {
                    mainActivity.showUserAccountsFragment();
                } else {
                    mainActivity.showEditUserAccountFragment();
                }
                break;
            case R.id.add_device_ll:


                // MyApplication.isLoggedIn serves as the on-the-go state here, as it does in
                // syncOnTheGoSwitch, so adding a device is refused with a message while it is
                // true.
                if(MyApplication.isLoggedIn){
                    showMessage(mainActivity.getString(R.string.Cannot_do_connect_wifi_while_on_the_go_is_enabled));
                }
                else {
                    mainActivity.showGetStarted();
                }
                break;
            case R.id.add_new_device_ll:

                if(MyApplication.isLoggedIn){
                    showMessage(mainActivity.getString(R.string.Cannot_do_add_device_while_on_the_go_is_enabled));
                }
                else {
                    mainActivity.showGetStarted();
                }

                break;
            case R.id.remove_device_ll:
                mainActivity.showRemoveDevice();
                break;
            case R.id.help_ll:
                mainActivity.showHelpFragment(6);
                break;
            case R.id.instructions_ll:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://support.vendor.example"));
                startActivity(i);
                break;
            case R.id.privacy_policy_ll:
                Intent i1 = new Intent();
                i1.setAction(Intent.ACTION_VIEW);
                i1.setData(Uri.parse("https://www.vendor.example/privacy-cookies"));
                startActivity(i1);
                break;
            case R.id.share_log_ll:

                // Copies the internal log.txt into the app-specific external files directory and
                // uploads that copy. If the copy fails, the stack trace is printed and the dialog
                // still opens on whatever file sits at the destination.
                File myFile = new File(mainActivity.getFilesDir().getPath() + "/log.txt");
                logFile = new File(mainActivity.getExternalFilesDir(null), "log.txt");
                try {
                    copyFile(myFile, logFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                showShareLogDialog(mainActivity.getFilesDir().getPath() + "/log.txt", logFile);
                break;
            case R.id.log_out_bt:
                Log.e(logTag,"登出账号："+MyApplication.isLoggedIn);
                // With on-the-go on and a BLE service present, the service is shut down and a
                // disconnect broadcast is sent before the presenter logs out. Both branches end in
                // accountPresenter.logout().
                if(MyApplication.isLoggedIn) {
                    if (mainActivity.getBleService() != null) {
                        MainActivity.getBleService().shutdown();
                        Intent intent1 = new Intent("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
                        this.mainActivity.sendBroadcast(intent1);
                    }
                    accountPresenter.logout();
                }
                else {
                    accountPresenter.logout();
                }
                break;
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through Back or when the upload
     * finishes. Submit trims the message, reads the stored user token (empty if none), shows the
     * loading overlay and starts uploadLog. Each call makes a new Dialog in shareLogDialog, and
     * the upload callbacks dismiss whichever one is current.
     */
    private void showShareLogDialog(String logPath, File logFile) {
        shareLogDialog = new Dialog(mainActivity);
        shareLogDialog.setContentView(R.layout.share_log_dialog);
        shareLogDialog.setCancelable(false);
        shareLogDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button back = shareLogDialog.findViewById(R.id.back_bt);
        Button submit = shareLogDialog.findViewById(R.id.submit_bt);
        EditText editText = shareLogDialog.findViewById(R.id.et_msg);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLogDialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = editText.getText().toString().trim();
                String token = PreferenceUtil.getPreferences(mainActivity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
                LoadingDialog.showLoading(mainActivity);
                uploadLog(msg, token, logFile, logPath);
            }
        });
        shareLogDialog.show();
    }

    /**
     * Sends three multipart parts: the token as userId, the message, and the log file under form
     * field "name" with its file name. The request is subscribed on the io scheduler and its
     * results are observed on the main thread.
     */
    private void uploadLog(String msg, String token, File logFile, String path) {

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), logFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("name", logFile.getName(), requestFile);
        RequestBody message = RequestBody.create(MediaType.parse("multipart/form-data"), msg);
        RequestBody userId = RequestBody.create(MediaType.parse("multipart/form-data"), token);
        logUploader.shareLogs(userId, message, body)
                .subscribeOn(Schedulers.io())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // doFinally runs once the stream ends or is disposed, on success and error
                        // alike, so the loading overlay is removed and queued handler callbacks
                        // are dropped in every case.
                        handler.removeCallbacksAndMessages(null);
                        LoadingDialog.dismissLoading();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UploadResponse>() {
                    @Override
                    public void onNext(UploadResponse response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed upload the dialog closes after the error message is shown as
                        // a toast, so the user must reopen it to retry.
                        mainActivity.showToast(e.getMessage());
                        shareLogDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(UploadResponse response) {
                        // Only code 0 shows the success toast; any other code closes the dialog
                        // without a message.
                        if (response.getCode() == 0) {
                            mainActivity.showToast("Log Shared Successfully");
                        }
                        shareLogDialog.dismiss();
                    }

                });
    }

    @Override
    public void onLogout() {
        // Starts LoginActivity with FROM_INTENT set, then clears the static session state. It
        // enqueues one popBackStack for each back-stack entry counted before the loop, and finally
        // calls onBackPressed on the activity.
        Intent intent = new Intent(mainActivity, LoginActivity.class);
        intent.putExtra(IntentKeys.FROM_INTENT, true);
        startActivity(intent);
        clearSessionState();

        FragmentManager manager = getFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            manager.popBackStack();
        }
        mainActivity.onBackPressed();
    }

    /**
     * Resets the process-wide statics on MyApplication and MainActivity to their logged-out
     * values. selectedIndex goes back to 0, which updateLanguageText shows as English (US), and
     * loadingData goes back to true.
     */
    private void clearSessionState() {
        MyApplication.isLoggedIn = false;
        MyApplication.selectedIndex = 0;
        MyApplication.user = null;
        MyApplication.deviceList.clear();
        MyApplication.deviceId = null;
        MyApplication.photoBitmap = null;
        MyApplication.thumbBitmap = null;
        MyApplication.isFirstLaunch = false;
        MyApplication.isNetworkAvailable = false;
        MainActivity.trackerAddress2 = null;
        MainActivity.realtimeData = null;
        MainActivity.loadingData = true;
        MainActivity.bleReady = false;
    }

    private void syncOnTheGoSwitch() {
        // Clearing isUserToggle around setChecked stops onCheckedChanged from opening a pairing
        // screen for this change made in code.
        isUserToggle = false;
        if (MyApplication.isLoggedIn) {
            onTheGoSwitch.setChecked(true);
        } else {
            onTheGoSwitch.setChecked(false);
        }
        isUserToggle = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the account on every resume so changes made on other screens appear. The
        // presenter must return a non-null bean, because toString and getUnit are called on it
        // directly.
        accountBean = this.accountPresenter.getAccountBean();
        Logger.error(logTag, "accountBean:" + accountBean.toString());
        unitOfMeasure = accountBean.getUnit();
        // Account type 1 hides the first baby row and both device-adding rows. Nothing here shows
        // them again for other types, so they keep whatever visibility the layout gives them.
        if(accountBean.getAccountType()==1){
            baby1Layout.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.GONE);
            addNewDeviceLayout.setVisibility(View.GONE);
        }

        updateLanguageText();
        updateUnitText();
        syncOnTheGoSwitch();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isUserToggle) {
            Log.e(logTag, "非手动点击");
            return;
        }
        // Turning the switch on opens phone pairing with argument 2; turning it off opens base
        // station pairing.
        if (isChecked) {
            mainActivity.showPhonePairing(2);
        } else {
            Logger.error(logTag, "On-The-Go to baseStationPairingFragment！！！！！！");

            mainActivity.showBaseStationPairing();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three results arrive under request code 12123. Result 20007 carries a language
        // index, 20008 a unit and 9172 an edit-baby outcome, and a null data intent ends handling
        // for each.
        if (requestCode == 12123 && resultCode == 20007) {
            if(data == null) return;
            // A missing extra falls back to index 0.
            MyApplication.selectedIndex = data.getIntExtra("LanguageDialog.LANGUAGE_EXTRA", 0);

            /* 更新语言*/
            updateLanguageText();
        } else if (requestCode == 12123 && resultCode == 20008) {
            if(data == null) return;

            // A missing extra gives 0, so unitOfMeasure becomes 0 and updateUnitText leaves the
            // old label showing.
            int selectedUnit = data.getIntExtra("UnitOfMeasureDialog.UNIT_EXTRA", 0);
            if (unitOfMeasure != selectedUnit) {
                unitOfMeasure = selectedUnit;
            }
            /* 更新单位*/
            updateUnitText();
        } else if (requestCode == 12123 && resultCode == 9172) {
            if(data == null) return;
            // A deleted profile sends the user to AddBabyActivity and finishes MainActivity.
            // Otherwise the baby name and icon are refreshed in place.
            if (data.getBooleanExtra("EditBabyActivity.IS_DELETE_BABY_PROFILE", false)) {

                /* 跳转到添加宝宝*/
                Intent intent = new Intent(mainActivity, AddBabyActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.finish();
            } else {
                /* 更新宝宝名字*/
                mainActivity.refreshBabyName("");

                mainActivity.loadBabyIcon();
            }
        }
    }

    @Override
    public void onStop() {
        // The null check covers a fragment stopped before onCreateView created the presenter;
        // cancelTask hands the stop over to the presenter.
        if (accountPresenter != null) {
            accountPresenter.cancelTask();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the presenter's repository when the fragment is destroyed, again only if a
        // presenter was created.
        if (accountPresenter != null) {
            accountPresenter.closeRepo();
        }
        super.onDestroy();
    }
}
