/*
 * Runs the app's start, sign-up, log-in and session screens under Robolectric against the server
 * that the StandInServer rule provides. The tests type into fields, click buttons and then poll
 * until a toast or a started screen appears. Setup that no screen needs to show, such as creating,
 * activating and guiding an account, goes straight to the API through LogUploaderFactory or
 * through raw form posts. The tests share state through the app's SharedPreferences keys for the
 * token, the stored step and the registered flag, and through static fields of SocketManager,
 * ApiUrls and MyApplication. Expected screens are compared by class name, most of them as UI plus
 * a path.
 */
package com.spark.halo.sleepsure.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.ui.dialog.LoginInvalidDialog;
import com.spark.halo.sleepsure.ui.dialog.forgot_password.ForgotPasswordDialog;
import com.spark.halo.sleepsure.ui.forgot_password.ForgotPasswordActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.ui.title_screen.TitleLoadingActivity;
import com.spark.halo.sleepsure.ui.title_screen.TitleScreenActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.FormBody;
import okhttp3.Request;
import standin.GoogleSignInService;

/** The start screen, sign-up, log-in and the session, through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Prefix for screens named as strings; some of them, such as AddBabyActivity, are not imported
     * here.
     */
    private static final String UI = "com.spark.halo.sleepsure.ui.";
    private static final String EMAIL = "ann@example.org", PASSWORD = "Secret#123";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceUtil.getPreferences(context);

    /**
     * JUnit applies the rule around every test method.
     */
    @Rule
    public final StandInServer standIn = new StandInServer();

    /**
     * Runs up to 500 rounds, each advancing the main looper 20 ms and sleeping 20 ms so that
     * network threads can answer, which comes to about 10 seconds of wall time at most. The final
     * assert fails without a message if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the activity to start another one and returns that Intent. */
    private static Intent next(Activity activity) throws InterruptedException {
        // Once the array holds an intent, the || short-circuits, so getNextStartedActivity, which
        // removes what it returns, is not called again on later polls.
        Intent[] started = new Intent[1];
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The cast also covers EditText, a subclass of TextView; setText replaces the whole content of
     * the field.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The given intent carries any extras from the screen that opened log-in; the method returns
     * the intent of the screen the log-in starts.
     */
    private Intent logIn(Intent intent, String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.email_et, email);
        type(login, R.id.password_et, password);
        login.findViewById(R.id.log_in_bt).performClick();
        return next(login);
    }

    private String signUpOnServer() throws Exception {
        return signUpOnServer(EMAIL);
    }

    /**
     * Signs up, activates and logs in through the API without any screens, and returns the new
     * session token; the log-in arguments after email and password are fixed values.
     */
    private String signUpOnServer(String email) throws Exception {
        LogUploaderFactory.createApi("").signUp("Ann", email, PASSWORD, false).blockingFirst();
        StandInServer.activate(email);
        return LogUploaderFactory.createApi("").login(email, PASSWORD, "0", "android", "d", "phone", "", "14", "1.2.2")
                .blockingFirst().data.realmGet$token();
    }

    @Test
    public void signUpActivateThenLogInOpensSafetyInfo() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.first_name_et, "Ann");
        type(signUp, R.id.email_et, EMAIL);
        type(signUp, R.id.password_et, PASSWORD);
        // One click ticks the box.
        signUp.findViewById(R.id.newsletter_cb).performClick();
        signUp.findViewById(R.id.sign_up_bt).performClick();
        // The verification layout shows once the server accepts the sign-up.
        await(() -> signUp.findViewById(R.id.verify_ll).getVisibility() == View.VISIBLE);
        assertTrue(prefs.getBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", false));
        assertEquals(EMAIL, prefs.getString("com.spark.halo.sleepsure.PREF_EMAIL", null));

        signUp.findViewById(R.id.resend_bt).performClick();
        await(() -> "Email resent successfully.".equals(toast()));
        // not yet activated: the link in the e-mail is not opened
        signUp.findViewById(R.id.continue_bt).performClick();
        await(() -> "Your account is not activated yet. Please open the link in the email.".equals(toast()));
        // After activation, the same Continue press moves on to log-in.
        StandInServer.activate(EMAIL);
        signUp.findViewById(R.id.continue_bt).performClick();
        Intent login = next(signUp);
        assertEquals(LoginActivity.class.getName(), screen(login));

        // a new account has not seen the safety guide
        assertEquals(UI + "sigin_up.welcome.SafetyInfoActivity", screen(logIn(login, EMAIL, PASSWORD)));
        assertNotNull(prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null));
        // This static flag is set once the socket log-in succeeds after the HTTP log-in.
        assertTrue(SocketManager.loginSucceeded);
    }

    @Test
    public void signUpAndLogInRejectWhatTheServerOrTheRulesRefuse() throws Exception {
        // The account exists on the server first, so the sign-up below is refused as a duplicate.
        signUpOnServer();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.first_name_et, "Ann");
        type(signUp, R.id.email_et, EMAIL);
        // Five characters, below the minimum of 8; the toast is read at once with no wait, so this
        // check runs without a server round trip.
        type(signUp, R.id.password_et, "short");
        signUp.findViewById(R.id.sign_up_bt).performClick();
        assertTrue(toast().startsWith("Password must be between 8 and 32"));
        type(signUp, R.id.password_et, PASSWORD);
        signUp.findViewById(R.id.sign_up_bt).performClick();
        await(() -> "This account already exists".equals(toast()));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are empty and the email is checked first.
        login.findViewById(R.id.log_in_bt).performClick();
        assertEquals("Please enter your email", toast());
        // An address the app's format check rejects; again, no wait is needed.
        type(login, R.id.email_et, "ann@example");
        login.findViewById(R.id.log_in_bt).performClick();
        assertEquals("Please enter a valid email id", toast());
        type(login, R.id.email_et, EMAIL);
        // A correct email with a wrong password is refused by the server, so this toast is
        // awaited.
        type(login, R.id.password_et, "Wrong#123");
        login.findViewById(R.id.log_in_bt).performClick();
        await(() -> "Please enter valid password".equals(toast()));
        // None of the failed attempts started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private Intent googleLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_ib).performClick();
        // The Google button starts the sign-in activity named by GoogleSignInService.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInService.SIGN_IN_ACTIVITY, screen(signIn));
        // the host's part: Google's sign-in service hands back the account the user picked
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInService.picked("g-1001", EMAIL, "Ann"));
        return next(login);
    }

    @Test
    public void googleSignInLogsInThroughThirdPartyLogin() throws Exception {
        assertEquals(UI + "sigin_up.welcome.SafetyInfoActivity", screen(googleLogIn()));
        // the app logged in with the Google account's id and name
        String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
        ApiResponse account = LogUploaderFactory.createApi("").getUserInformation(token).blockingFirst();
        // The account is stored under google: plus the Google id, not under the e-mail that was
        // picked.
        assertEquals("google:g-1001", account.data.realmGet$email());
        assertEquals("Ann", account.data.realmGet$first_name());
        // a returning user who has seen the guide is not walked through it again
        LogUploaderFactory.createApi("").setGuideStatus(token, 1).blockingFirst();
        // With the guide seen and no baby yet, the second Google log-in goes to adding a baby.
        assertEquals(UI + "addbaby.AddBabyActivity", screen(googleLogIn()));
    }

    /**
     * Arguments alternate between key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. The call runs synchronously and the response
     * is closed unread, so its status is never checked.
     */
    private void post(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        ApiUrls.createHttpClient("test").newCall(new Request.Builder().url(ApiUrls.BASE_URL + path).post(body.build()).build()).execute().close();
    }

    @Test
    public void logInRoutesByGuideAccountTypeBabiesAndBaseStation() throws Exception {
        String token = signUpOnServer();
        LogUploaderFactory.createApi("").setGuideStatus(token, 1).blockingFirst();
        // Guide seen and no baby: the log-in goes to AddBabyActivity.
        assertEquals(UI + "addbaby.AddBabyActivity", screen(logIn(new Intent(), EMAIL, PASSWORD)));
        // With one baby added but no base station, the next log-in goes to GetStartedActivity.
        post("/baby/add", "token", token, "name", "Bo");
        assertEquals(UI + "get_start.GetStartedActivity", screen(logIn(new Intent(), EMAIL, PASSWORD)));
        boolean[] bound = new boolean[1];
        // MyApplication.user holds the account from the last log-in, so its first baby is the one
        // just added; binding a base station to it makes the next log-in open MainActivity.
        SocketManager.bindDevice("a1b2c3d4e5f6", "123456", MyApplication.user.realmGet$babyBeanList().get(0).getBabyid(), (ok, msg) -> bound[0] = ok);
        await(() -> bound[0]);
        assertEquals(UI + "main.MainActivity", screen(logIn(new Intent(), EMAIL, PASSWORD)));

        // an invited caregiver (secondary account) who has seen the guide goes to the main screen
        post("/user/addSecondaryAccount", "token", token, "account", "cy@example.org");
        // The invited address is signed up, activated and marked as having seen the guide.
        LogUploaderFactory.createApi("").setGuideStatus(signUpOnServer("cy@example.org"), 1).blockingFirst();
        // Drops the first account's socket session before logging in as the second account.
        SocketManager.disconnect();
        assertEquals(UI + "main.MainActivity", screen(logIn(new Intent(), "cy@example.org", PASSWORD)));
    }

    @Test
    public void forgotPasswordSendsTheEmailThenResendsIt() throws Exception {
        signUpOnServer();
        ForgotPasswordDialog dialog = Robolectric.buildActivity(ForgotPasswordDialog.class).setup().get();
        type(dialog, R.id.email_et, "bob@example.org");
        // An address the server does not know only gets a toast.
        dialog.findViewById(R.id.send_bt).performClick();
        await(() -> "This account does not exist".equals(toast()));
        type(dialog, R.id.email_et, EMAIL);
        dialog.findViewById(R.id.send_bt).performClick();
        // A known address opens the confirmation screen, with the address passed along as an
        // extra.
        Intent sent = next(dialog);
        assertEquals(ForgotPasswordActivity.class.getName(), screen(sent));
        assertEquals(EMAIL, sent.getStringExtra("ForgotPasswordActivity.EMAIL_EXTRA"));

        ForgotPasswordActivity confirm = Robolectric.buildActivity(ForgotPasswordActivity.class, sent).setup().get();
        confirm.findViewById(R.id.resend_email_bt).performClick();
        await(() -> "Email resent successfully.".equals(toast()));
    }

    /**
     * Stores a token, the step and a Wi-Fi name, launches the loading screen, asserts that the
     * intent it starts is flagged as a token log-in, and returns that intent.
     */
    private Intent route(int step) throws InterruptedException {
        prefs.edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "t").putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", step)
                .putString("com.spark.halo.sleepsure.PREF_PRE_WIFISSID", "home").apply();
        Intent routed = next(Robolectric.buildActivity(TitleLoadingActivity.class).setup().get());
        assertTrue(routed.getBooleanExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", false));
        return routed;
    }

    @Test
    public void launcherWithATokenResumesAtTheStoredStep() throws Exception {
        // Indexed by step; entry 0 is unused because the loop starts at 1. Steps 6 and 7 share a
        // target, as do steps 10 and 13.
        String[] targets = {null, "guide_step.product_feature_tour.ProductFeatureWelcomeActivity",
                "guide_step.product_feature_tour.ProductFeatureTourActivity", "guide_step.monitoring_onboarding.MonitoringScreenActivity",
                "guide_step.monitoring_onboarding.MonitoringOnboardingActivity_new", "addbaby.AddBabyActivity",
                "get_start.GetStartedActivity", "get_start.GetStartedActivity", "connect.SetupWiFiResultActivity",
                "connect.sensor_charging.SensorChargingActivity", "login.LoginActivity", "addbaby.CreateBabyProfileActivity",
                "sigin_up.welcome.SafetyInfoActivity", "login.LoginActivity"};
        // The step number is the assertion message, so a failure names the step.
        for (int step = 1; step < targets.length; step++) assertEquals("step " + step, UI + targets[step], screen(route(step)));
        // Step 8 also passes the stored Wi-Fi name and a success flag to the result screen.
        Intent wifi = route(8);
        assertEquals("home", wifi.getStringExtra("ConnectingActivity.WIFI_SSID_EXTRA"));
        assertTrue(wifi.getBooleanExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false));

        // step 10 opens the main screen only when Realm holds the account
        AccountBean account = new AccountBean();
        account.userKey = 1;
        Realm.getDefaultInstance().copyToRealmOrUpdate(account);
        // In the loop, step 10 went to LoginActivity; here the stored account changes that target.
        assertEquals(UI + "main.MainActivity", screen(route(10)));
    }

    @Test
    public void launcherWithoutATokenOffersSignUpAndLogIn() throws Exception {
        TitleLoadingActivity title = Robolectric.buildActivity(TitleLoadingActivity.class).setup().get();
        View buttons = title.findViewById(R.id.buttons_ll);
        // After 1.9 s of looper time the buttons are still gone, and after 2.1 s they show, so
        // they appear somewhere in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, buttons.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Without a token, the loading screen offers these buttons instead of routing, and Sign Up
        // opens SignUpActivity.
        title.findViewById(R.id.sign_up_bt).performClick();
        assertEquals(SignUpActivity.class.getName(), screen(shadowOf(title).getNextStartedActivity()));
    }

    @Test
    public void introScreensSendNewUsersToSignUpAndRegisteredOnesToLogIn() throws Exception {
        // A first launch goes to the swipe intro; once PREF_SWIPE_PAGER is set it goes to sign-up,
        // and once PREF_REGISTERED is also set it goes to log-in.
        assertEquals(UI + "title_screen.TitleScreenSwipeActivity", screen(next(Robolectric.buildActivity(TitleScreenActivity.class).setup().get())));
        prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", true).apply();
        assertEquals(SignUpActivity.class.getName(), screen(next(Robolectric.buildActivity(TitleScreenActivity.class).setup().get())));
        prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", true).apply();
        assertEquals(LoginActivity.class.getName(), screen(next(Robolectric.buildActivity(TitleScreenActivity.class).setup().get())));
    }

    /** Leaving the splash screen before its second is up opens no further screen. */
    @Test
    public void leavingTheSplashScreenEarlyOpensNothingAfterwards() {
        ActivityController<TitleScreenActivity> splash = Robolectric.buildActivity(TitleScreenActivity.class).setup();
        // The screen is finished and driven through to destroy before its delay runs out; the 2
        // seconds of looper time that follow cover any delayed start.
        splash.get().finish();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** A screen the launcher routes to, which restores the session with the stored token. */
    private Activity restoreSession(String token) throws Exception {
        prefs.edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", token).apply();
        Intent routed = new Intent().putExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", true);
        // Loaded by name through UI, in the same way the other routed screens are named.
        Class<? extends Activity> screen = Class.forName(UI + "guide_step.product_feature_tour.ProductFeatureWelcomeActivity").asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, routed).setup().get();
    }

    @Test
    public void sessionRestoreRefusedWithCode104OpensLoginInvalidDialog() throws Exception {
        // code 104: the server no longer knows the token
        Intent invalid = next(restoreSession("stale"));
        assertEquals(LoginInvalidDialog.class.getName(), screen(invalid));
        // The dialog gets type 2 here and type 1 on the timeout below; type 2 shows the logged-out
        // text.
        assertEquals(2, invalid.getIntExtra("com.spark.halo.sleepsure.ui.dialog.INVALID_TYPE_EXTRA", 0));
        LoginInvalidDialog dialog = Robolectric.buildActivity(LoginInvalidDialog.class, invalid).setup().get();
        assertEquals(context.getString(R.string.Your_account_is_logged_out), ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
        dialog.findViewById(R.id.ok_bt).performClick();
        assertEquals(LoginActivity.class.getName(), screen(shadowOf(dialog).getNextStartedActivity()));
        // Confirming also clears the stored token.
        assertNull(prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null));
    }

    @Test
    public void sessionRestoreWithoutAnswerTimesOutAfter30Seconds() throws Exception {
        // Port 0 asks for any free port; the socket never accepts, so the app's connection gets no
        // reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The app's socket connection goes to this port for the rest of the test.
            ApiUrls.socketPort = String.valueOf(silent.getLocalPort());
            Activity waiting = restoreSession("t");
            // 29 s of looper time start nothing; 2 more seconds, 31 in all, pass the 30-second
            // limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertNull(shadowOf(waiting).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent timeout = shadowOf(waiting).getNextStartedActivity();
            assertEquals(LoginInvalidDialog.class.getName(), screen(timeout));
            assertEquals(1, timeout.getIntExtra("com.spark.halo.sleepsure.ui.dialog.INVALID_TYPE_EXTRA", 0));
        }
    }

    @Test
    public void tokenEndedElsewhereOpensLoginInvalidDialog() throws Exception {
        String token = signUpOnServer();
        prefs.edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", token).apply();
        // The flag is static, so it is cleared at the start of this test.
        SocketManager.loginInvalidHandled = false;
        boolean[] in = new boolean[1];
        // The socket connects with the token and then logs in on it; the array's flag turns true
        // once that log-in succeeds.
        SocketManager.connect(token, context, () -> SocketManager.login(token, (ok, code, msg) -> in[0] = ok));
        await(() -> in[0]);
        // the account is deleted on another phone
        post("/user/delAccount", "token", LogUploaderFactory.createApi("").login(EMAIL, PASSWORD, "0", "android", "d", "phone", "", "14", "1.2.2")
                .blockingFirst().data.realmGet$token());
        Intent[] opened = new Intent[1];
        // A second HTTP log-in above supplied another token for the same account, which was used
        // to delete it while this socket session stays open. The dialog is looked for among the
        // application's started activities rather than an activity's, using the same caching as
        // next.
        await(() -> opened[0] != null || (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(LoginInvalidDialog.class.getName(), screen(opened[0]));
    }
}
