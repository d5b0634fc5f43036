/*
 * Runs the login flow for the login screen. It checks email input or takes a Google account, then
 * calls the login API on an IO thread. A response with code 0 becomes an AccountBean, and any
 * other code becomes an ApiException2. On the main thread the account becomes the global user, its
 * details go to preferences, and it is saved through accountRepo. Only after that save succeeds
 * does the presenter connect the socket and send a socket login, whose result comes back through
 * onLoginResult to hide loading and either report success or show the error.
 */
package com.spark.halo.sleepsure.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.utils.ApiException2;
import com.spark.halo.sleepsure.utils.EmailValidator;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.TimeZoneUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class LoginPresenter extends BaseRealmPresenter<LoginView> implements SocketManager.LoginListener {

    private static final String TAG = "a";
    /**
     * True when the last account received had guide equal to 1; it is set before the save and
     * socket steps, so it is ready when LoginActivity reads it after onLoginResult reports
     * success.
     */
    private boolean guideShown;

    private LoginView view;
    AppCompatActivity activity;

    LoginPresenter( LoginView view, AppCompatActivity appCompatActivity) {
        this.view = view;
        this.activity = appCompatActivity;
    }

    public boolean isGuideShown() {
        return guideShown;
    }

    /**
     * getResult throws ApiException when Google sign-in failed or was cancelled; a toast is shown
     * and a null account is passed on, which loginWithGoogleAccount ignores, so no server call
     * follows.
     */
    void handleSignInResult(Task<GoogleSignInAccount> task, boolean rememberMe, LoginActivity activity) {//处理googleLogin的结果
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            loginWithGoogleAccount(account,rememberMe,activity);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            view.showToast("Google sign-in failed");
            loginWithGoogleAccount(null,rememberMe,activity);
        }
    }

    /**
     * The Google email, id and display name are passed on, with the account id in the password
     * position of loginWithThirdParty and type 2 selecting the "google" provider string; the given
     * and family names and the photo are only logged.
     */
    private void loginWithGoogleAccount(GoogleSignInAccount account, boolean rememberMe, LoginActivity activity) { //调登录接口登录
        if (account != null){
            String personName = account.getDisplayName();
            String personGivenName = account.getGivenName();
            String personFamilyName = account.getFamilyName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            Uri personPhoto = account.getPhotoUrl();

            Log.e(TAG, "personName:" + personName
                    + "\npersonGivenName:" + personGivenName
                    + "\npersonFamilyName:" + personFamilyName
                    + "\npersonEmail:" + personEmail
                    + "\npersonId:" + personId);

            /*type 1 facebook；2 google*/
            loginWithThirdParty(personEmail, personId, personName, 2, rememberMe, activity);
        }
    }

    /**
     * Checks run in order (empty email, malformed email, empty password), and each failure shows a
     * toast and returns before loading is shown or any request is made.
     */
    protected void loginWithEmail(String account, String password, boolean rememberMe, String deviceName, AppCompatActivity activity) {//通过邮箱登录
        if (TextUtils.isEmpty(account)) {
            view.showToast("Please enter your email");
            return;
        } else if (!EmailValidator.isValid(account)) {
            view.showToast("Please enter a valid email id");
            return;
        } else if (TextUtils.isEmpty(password)) {
            view.showToast("Please enter your password");
            return;
        }

        // getToken can return null while no push token exists yet, so an empty string is sent in
        // its place.
        String token =FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            token = "";
        }

        //Device Id
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        //Local time zone
        String localTimeZone = TimeZoneUtil.getUtcOffsetHours();

        //Device OS
        String deviceOs = Build.VERSION.RELEASE;
        Log.e(TAG, "推送通知的token：" + token);

        view.showLoading(true);
        // The request runs on Schedulers.io; flatMap passes the data on for code 0 and turns any
        // other code into an ApiException2 carrying the code and message, so a refusal from the
        // server reaches onError just like a network failure.
        api.login(account, password, localTimeZone, "android", deviceId,
                deviceName, token,deviceOs,"1.2.2")
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<ApiResponse, ObservableSource<AccountBean>>() {
                    @Override
                    public ObservableSource<AccountBean> apply(ApiResponse response) {
                        Log.e(TAG, "当前登录用户 accountBean：" + response);
                        if (response.code == 0) {
                            return Observable.just(response.data);
                        }else {
                            return Observable.error(new ApiException2(response.code, response.message));
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<AccountBean>() {
                    @Override
                    public void onNext(AccountBean accountBean) {
                        onAccount(accountBean);
                    }

                    public void onAccount(AccountBean accountBean) {
                        // Recorded before saving, because LoginActivity reads it through
                        // isGuideShown after the socket login succeeds.
                        guideShown = accountBean.realmGet$guide() == 1;
                        saveLoginInfo(accountBean, password, rememberMe, activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Server code 110 is shown as an invalid-password message; other server
                        // codes show the server's own message, and errors of any other type show
                        // the exception message.
                        if (e instanceof ApiException2) {
                            if(((ApiException2)e).getErrorCode()==110){
                                view.showMessage("Please enter valid password");
                            }else {
                                view.showMessage(""+e.getMessage());
                            }
                        } else {
                            view.showMessage("" + e.getMessage());
                            Log.e(TAG, "登录错误 onError：" + e.toString());
                        }
                    }

                    @Override
                    public void onComplete() {//Observer接口
                        Log.e(TAG, "登录完成 onComplete!");
                    }
                });

    }

    /**
     * Sends the value in the password position (the Google id for Google sign-in) and the name
     * with a provider string: type 1 gives "facebook", any other type gives "google". On success
     * the same save-and-socket sequence as email login follows.
     */
    public void loginWithThirdParty(final String account, final String password, String name, int type, final boolean rememberMe, LoginActivity activity) { //第三方登录
        String token =FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            token = "";
        }
        String localTimeZone = TimeZoneUtil.getUtcOffsetHours(); //Local time zone
        //Device OS
        String deviceOs = Build.VERSION.RELEASE;
        view.showLoading(true);
        Log.e(TAG,"osVersion:"+deviceOs);
        api.loginThirdParty(password, name, type==1?"facebook":"google",localTimeZone,"android",token, deviceOs,"1.2.2")
                .subscribeOn(Schedulers.io())
                .flatMap(response -> parseLoginResponse(response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<AccountBean>() {
                    @Override
                    public void onNext(AccountBean accountBean) {
                        onAccount(accountBean);
                    }

                    public void onAccount(AccountBean accountBean) {
                        guideShown = accountBean.realmGet$guide() == 1;
                        saveLoginInfo(accountBean, password, rememberMe, activity);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.showMessage("error:" + e.getMessage());
                        Log.e(TAG,"第三方登录错误 onError："+e.toString());
                    }

                    @Override
                    public void onComplete() {//Observer接口
                        Log.e(TAG, "第三方登录完成 onComplete!");
                    }
                });
    }


    /**
     * Applies the same rule as the inline function in loginWithEmail: code 0 emits the account
     * data, and any other code emits an ApiException2 with the code and message.
     */
    private static ObservableSource<AccountBean> parseLoginResponse(ApiResponse response) {
        if (response.code == 0) {
            return Observable.just(response.data);
        } else {
            return Observable.error(new ApiException2(response.code, response.message));
        }
    }

    /**
     * Sets MyApplication.user first, since LoginActivity reads the account type and baby list from
     * it once login succeeds; the preferences are then written with apply, and the account is
     * saved to the database.
     */
    public void saveLoginInfo(final AccountBean accountBean, final String password, boolean rememberMe, final Context context) { //将登录成功后的信息全部保存到sharedPreference中，并且进行全局用户信息赋值
        Log.e(TAG, "当前登录用户 accountBean：" + accountBean);
        //拿到用户信息后赋值给全局用户对象
        MyApplication.user =accountBean;
        SharedPreferences.Editor editor = PreferenceUtil.getPreferences(context).edit();
        // saving in preferences
        editor.putString("com.spark.halo.sleepsure.PREF_EMAIL", accountBean.realmGet$email());
        // An unticked box stores an empty password and flag 2, so on the next visit onResume
        // leaves the fields empty and the box starts unticked.
        editor.putString("com.spark.halo.sleepsure.PREF_PASSWORD", rememberMe ? password : "");
        editor.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", accountBean.realmGet$token());
        editor.putInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", rememberMe ? 1 : 2);
        editor.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", true);
        editor.apply();

        // The socket step waits for this save; if the save fails, loading is hidden and the error
        // shown, and no socket login takes place.
        asyncTask = accountRepo.saveAccount(accountBean, context, new RealmRepository.Callback() {
            @Override
            public void onSuccess() {
                Logger.error(TAG, "Database Updated Successfully");
                // The repository's Realm is closed before the socket connection starts.
                accountRepo.closeRealm();
                connectSocket(accountBean.realmGet$token(), context); //调用socket进行链接，并调用该界面接口的登录方法
            }

            @Override
            public void onError(String errorMsg) {
                Logger.error(TAG, "Database Updated Failed："+errorMsg);
                view.showLoading(false);
                view.showToast(errorMsg);
            }
        });
    }

    /**
     * Connects with the account token and sends the socket login only from the connected callback,
     * with this presenter as listener, so the outcome arrives in onLoginResult.
     */
    public void connectSocket(String token, Context context) { //connect socket
        SocketManager.ConnectedListener connectedListener =new SocketManager.ConnectedListener() {
            @Override
            public void onConnected() {
                Log.i(TAG,"socket连接成功");
                SocketManager.login(token, LoginPresenter.this);
            }
        };
        Log.i(TAG,"获取登录信息成功");
        SocketManager.connect(token, context, connectedListener);
    }

    @Override
    public void onLoginResult(boolean success, int errCode, String errMsg) {
        view.showLoading(false);
        if (success) {
            view.onLoginSuccess();
        } else {
            view.showToast(errMsg);
        }
    }
}
