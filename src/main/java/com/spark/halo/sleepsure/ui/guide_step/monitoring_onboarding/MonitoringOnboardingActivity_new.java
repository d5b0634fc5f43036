/*
 * Runs a ten-step walkthrough over the monitoring screen layout. It uses the NewbieGuide library
 * to overlay highlighted views with explanatory bubbles and a bottom bar of back, skip and next
 * controls. Each show...Guide method builds one page and also puts the views underneath into a
 * matching screen state, such as normal, red or yellow temperature alarm, or the delay, snooze or
 * start buttons. Each bind... method wires that page's bar, and each go/back method shows the
 * neighbouring page and then removes the current one through its Controller. Every skip, and next
 * on the last page, ends in completeOnboarding, which records that the account has been guided and
 * then either finishes (when opened from help) or starts a token check whose callback,
 * onTokenChecked, picks the next screen.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.addbaby.CreateBabyProfileActivity;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.DimenUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.views.HalfProgressBarLeft;
import com.spark.halo.sleepsure.views.HalfProgressBarRight;
import com.spark.halo.sleepsure.views.switchbutton.SwitchButton;

/**
 * Acts as the OnboardingView of its presenter: the presenter supplies the account and checks the
 * token, and this class receives onTokenChecked. Every view field below is assigned only in
 * autoLoginByToken and is read by the step methods, so no step may run before that method.
 */
public class MonitoringOnboardingActivity_new extends BaseActivity implements OnboardingView {

    /**
     * Tag for the log line written in onTokenChecked when the first baby is read.
     */
    private static final String TAG = MonitoringOnboardingActivity_new.class.getSimpleName();


    /**
     * True when the launching intent carried the FROM_HELP_TO_MONITORINGONBOARDING extra as true,
     * and false when the extra is absent. When true, onCreate leaves the previous-activity marker
     * alone and completeOnboarding only finishes instead of routing onward.
     */
    boolean fromHelp;
    /**
     * Created in onCreate with this activity as its view; it is used for the account lookups and
     * for the token check that ends the flow.
     */
    OnboardingPresenter presenter;

    /**
     * Each step sets this banner's background colour and text: blue with empty text on normal
     * steps, red or yellow with CHECK_BABY on alarm steps.
     */
    TextView trackerStateText;//标识 不同的状态下的功能
    HalfProgressBarLeft leftProgress;
    LinearLayout hrAlarmBg;
    /**
     * Alarm steps hide only this right bar, and normal steps show it again; the left bar is never
     * hidden here.
     */
    HalfProgressBarRight rightProgress;
    /**
     * Round background behind the temperature reading; alarm steps show it with a red or yellow
     * drawable, normal steps hide it.
     */
    LinearLayout tempAlarmBg;
    TextView sleepPositionText;//sleepPosition
    TextView hrsText;
    /**
     * tempText holds the normal reading and tempHighText the HIGH or LOW label; every step that
     * touches them leaves exactly one of the two visible.
     */
    TextView tempText;
    TextView activeText;
    TextView tempHighText;
    ImageView sleepPositionIcon;
    ImageView hrsIcon;
    ImageView tempIcon;
    ImageView activeIcon;
    /**
     * progressLayout, averagesButton and snoozeLayout make up the bottom area; showDelayButton,
     * showSnoozeButtons and showStartButton switch it between its three states.
     */
    LinearLayout progressLayout;
    LinearLayout snoozeLayout;
    Button snoozeButton;
    Button dismissButton;
    Button averagesButton;
    /**
     * Disabled in autoLoginByToken, so it is displayed but does not respond during the
     * walkthrough.
     */
    SwitchButton onTheGoSwitch;//onthego 开关

    /**
     * Private preferences file opened in onCreate. Only completeOnboarding writes to it (the
     * per-account guided flag); the token and the previous-activity marker go through
     * PreferenceUtil instead.
     */
    SharedPreferences prefs;

    /**
     * Read from the presenter in onCreate and possibly null, which is why completeOnboarding and
     * onTokenChecked each retry the lookup before using it.
     */
    AccountBean account;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitoring_onboarding_new);

        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);

        // A missing extra reads as false, which selects the normal first-run path.
        fromHelp = getIntent().getBooleanExtra("FROM_HELP_TO_MONITORINGONBOARDING", false);

        // The presenter must exist before the account lookup on the next line and before any page
        // can reach completeOnboarding.
        presenter = new OnboardingPresenter(this);
        account = presenter.getAccountBean();

        autoLoginByToken();
        showWelcomeGuide();// 显示引导


        // On the normal path the value 4 is stored under the previous-activity key; when opened
        // from help, whatever value was stored there before is kept.
        if (!fromHelp) {
            PreferenceUtil.getPreferences(this).edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 4).apply();
        }
    }

    @Override
    protected void autoLoginByToken() {

        super.autoLoginByToken();

        //初始化控件

        trackerStateText = findViewById(R.id.tracker_state_tv);//标识 不同的状态下的功能

        leftProgress = findViewById(R.id.progressView_left);

        hrAlarmBg = findViewById(R.id.hr_alrm_red_bg_ll);

        rightProgress = findViewById(R.id.progressView_right);

        tempAlarmBg = findViewById(R.id.temp_alrm_red_bg_ll);

        sleepPositionText = findViewById(R.id.sleep_position_tv);

        hrsText = findViewById(R.id.hrs_tv);

        tempText = findViewById(R.id.temp_tv);

        tempHighText = findViewById(R.id.temp_tv_high);

        activeText = findViewById(R.id.active_tv);

        sleepPositionIcon = findViewById(R.id.sleep_position_iv);

        hrsIcon = findViewById(R.id.hrs_iv);

        tempIcon = findViewById(R.id.temp_iv);

        activeIcon = findViewById(R.id.active_iv);

        progressLayout = findViewById(R.id.progress_ll);//progress layout

        snoozeLayout = findViewById(R.id.snooze_bt_ll);//snooze layout

        snoozeButton = findViewById(R.id.snooze_bt);//snooze bt

        dismissButton = findViewById(R.id.dismiss_bt);

        averagesButton = findViewById(R.id.averages_bt);//averaages

        onTheGoSwitch = findViewById(R.id.on_the_go_switch);//onthego 开关

        onTheGoSwitch.setEnabled(false);

        // Fixed values set once; no step calls setProgress again, so both bars keep these values
        // on every page and only their visibility changes.
        leftProgress.setProgress(120);

        rightProgress.setProgress(920);
    }

    //创建 welcome
    private void showWelcomeGuide() {
        // First page: highlights the top data area with a bubble above it. Every page in this
        // class uses the label guide1 with alwaysShow(true) and is not cancelable by tapping
        // elsewhere, so a page can be shown again through back and closes only through its own bar
        // buttons. This page leaves the temperature views alone; when reached back from Sensor,
        // they still hold the normal state set by the blue-dots page or the initial layout.
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_top), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_4_padding, Gravity.TOP) {
                            // offsetMargin is used only to put this step's text into the bubble's
                            // textView; the margin info is left as it is.
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView end = component.findViewById(R.id.textView);
                                end.setText(R.string.Welcome_to_the_monitoring_screen);
                            }
                        })
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindWelcome(view, controller);
                        }))
                .show();
        // Normal banner: blue with no text; the bottom area is then put into the delay state.
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.blue_bg));
        trackerStateText.setText("");
        showDelayButton();
    }

    private void bindWelcome(View view, Controller controller) {
        // The ids are the same on every page because every page inflates
        // view_guide_monitoring_bottom; each bind method looks them up inside its own page's view,
        // not in the activity.
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        // Nothing comes before the first page, so back is hidden; INVISIBLE rather than GONE keeps
        // its space in the bar.
        back.setVisibility(View.INVISIBLE);

        skip.setOnClickListener(v2 -> {
            skipWelcome(v2);
        });

        next.setOnClickListener(v2 -> {
            goToSensor(controller, v2);
        });

    }

    /**
     * Pattern shared by every go and back method: the neighbouring page is shown first, and only
     * then does the current page's Controller remove this page.
     */
    private void goToSensor(Controller controller, View v2) {
        showSensorGuide();
        controller.remove();
    }

    /**
     * Skip on any page has the same effect: completeOnboarding is called directly, without
     * removing the page through its Controller.
     */
    private void skipWelcome(View view) {
        completeOnboarding();
    }


    //把sensor 页面 加入
    private void showSensorGuide() {
        // Sensor page: highlights the top data area plus six circles (the sleep-position and
        // active containers, both circle containers and both progress bars). It changes no view
        // state, so the screen keeps what the previous page left: the welcome state going forward,
        // or the normal state set by the blue-dots page when coming back.
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_top), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP) {
                            // view_guide_monitoring_2 is shared by several pages, so each page
                            // sets its own text here instead of taking it from the layout.
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.You_can_click_on_an_icon_for_more_information);
                            }
                        })
                        .addHighLight(findViewById(R.id.sleep_position_bg_ll), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.active_bg_ll), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.ll_left_circle), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.ll_right_circle), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.progressView_left), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.progressView_right), HighLight.Shape.CIRCLE)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindSensor(view, controller);
                        }))
                .show();

    }

    /**
     * Middle pages wire all three buttons: back to the previous page, skip to completion, and next
     * to the following page.
     */
    private void bindSensor(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            goToWelcome(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipSensor(v2);
        });


        next.setOnClickListener(v2 -> {
            goToBlueDots(controller, v2);
        });

    }

    /**
     * Going back re-runs showWelcomeGuide, which also resets the banner and the bottom area to the
     * welcome state.
     */
    private void goToWelcome(Controller controller, View v2) {
        showWelcomeGuide();
        controller.remove();
    }

    private void skipSensor(View view) {
        completeOnboarding();
    }

    private void goToBlueDots(Controller controller, View v2) {
        showBlueDotsGuide();
        controller.remove();
    }


    /**
     * Blue-dots page: highlights the centre data area and the four circle and bar views. It
     * returns everything an alarm page may have changed to the normal state: a blue, empty banner,
     * the alarm background hidden, tempText showing Normal in blue with the plain icon, and the
     * right bar visible. This reset matters when the page is reached back from the high-alarm
     * page.
     */
    private void showBlueDotsGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_center), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.Blue_dots_move_when_vital_readings_change);
                            }
                        })
                        .addHighLight(findViewById(R.id.ll_left_circle), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.ll_right_circle), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.progressView_left), HighLight.Shape.CIRCLE)
                        .addHighLight(findViewById(R.id.progressView_right), HighLight.Shape.CIRCLE)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindBlueDots(view, controller);
                        }))
                .show();

        trackerStateText.setBackgroundColor(getResources().getColor(R.color.blue_bg));
        trackerStateText.setText("");

        tempAlarmBg.setVisibility(View.GONE);
        tempText.setText(getResources().getString(R.string.Normal));
        tempText.setVisibility(View.VISIBLE);
        tempHighText.setVisibility(View.GONE);
        setStatusStyle(tempText, tempIcon, R.drawable.temp, R.color.blue_text);

        rightProgress.setVisibility(View.VISIBLE);
        snoozeLayout.setVisibility(getChangingConfigurations());
        // Delay state for the bottom area; showDelayButton hides the snooze row and the progress
        // row.
        showDelayButton();
    }

    private void bindBlueDots(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToSensor(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipBlueDots(v2);
        });


        next.setOnClickListener(v2 -> {
            goToHighAlarm(controller, v2);
        });

    }

    /**
     * Sensor changes no views, so the normal state set by the blue-dots page stays in place after
     * going back.
     */
    private void backToSensor(Controller controller, View v2) {
        showSensorGuide();
        controller.remove();
    }

    private void skipBlueDots(View view) {
        completeOnboarding();
    }

    private void goToHighAlarm(Controller controller, View v2) {
        showHighAlarmGuide();
        controller.remove();
    }


    /**
     * High-alarm page: the bubble sits below the banner, using a spacing of 6 dp converted through
     * DimenUtils.dpToPx, and the temperature alarm circle is highlighted with 0.5 dp. It builds
     * the red alarm state: a red banner reading CHECK_BABY, the red round background, the HIGH
     * label in white with the alarm icon, the right bar hidden, and the snooze row shown.
     */
    private void showHighAlarmGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.tracker_state_tv), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_4, Gravity.BOTTOM, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.SleepSure_has_multiple_status_levels_depending);
                            }
                        })
                        .addHighLight(findViewById(R.id.temp_alrm_red_bg_ll), HighLight.Shape.CIRCLE, DimenUtils.dpToPx(this, 0.5f))
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindHighAlarm(view, controller);
                        }))
                .show();
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.red_bg));
        trackerStateText.setText(R.string.CHECK_BABY);
        tempAlarmBg.setVisibility(View.VISIBLE);
        tempAlarmBg.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
        tempHighText.setText(getResources().getString(R.string.HIGH));
        tempText.setVisibility(View.GONE);
        tempHighText.setVisibility(View.VISIBLE);
        setStatusStyle(tempHighText, tempIcon, R.drawable.temp_alarm, R.color.white);

        rightProgress.setVisibility(View.GONE);
        showSnoozeButtons();
        // showSnoozeButtons only shows the row, so the snooze button inside it is made visible
        // here as well; no method in this class ever hides it again.
        snoozeButton.setVisibility(View.VISIBLE);
    }

    private void bindHighAlarm(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToBlueDots(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipHighAlarm(v2);
        });


        next.setOnClickListener(v2 -> {
            goToLowAlarm(controller, v2);
        });

    }

    /**
     * Going back re-runs the blue-dots page, whose normal-state reset undoes every alarm view set
     * by the high-alarm page.
     */
    private void backToBlueDots(Controller controller, View v2) {
        showBlueDotsGuide();
        controller.remove();
    }

    private void skipHighAlarm(View view) {
        completeOnboarding();
    }

    private void goToLowAlarm(Controller controller, View v2) {
        showLowAlarmGuide();
        controller.remove();
    }



    /**
     * Low-alarm page: the same highlights as the high-alarm page with a different text, but in the
     * yellow variant: a yellow banner, the yellow round background and the LOW label. Unlike the
     * high page, it puts the bottom area into the delay state, so the snooze row shown by the high
     * page is hidden again.
     */
    private void showLowAlarmGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.tracker_state_tv), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_4, Gravity.BOTTOM, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.This_is_an_example_of_a_yellow_notification);
                            }
                        })
                        .addHighLight(findViewById(R.id.temp_alrm_red_bg_ll), HighLight.Shape.CIRCLE, DimenUtils.dpToPx(this, 0.5f))
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindLowAlarm(view, controller);
                        }))
                .show();
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.yellow_alarm));
        trackerStateText.setText(R.string.CHECK_BABY);
        tempAlarmBg.setVisibility(View.VISIBLE);
        tempAlarmBg.setBackgroundResource(R.drawable.ll_round_bg_yellow_alram);
        tempHighText.setText(getResources().getString(R.string.LOW));
        tempText.setVisibility(View.GONE);
        tempHighText.setVisibility(View.VISIBLE);
        setStatusStyle(tempHighText, tempIcon, R.drawable.temp_alarm, R.color.white);

        // The right bar stays hidden, as on the high page.
        rightProgress.setVisibility(View.GONE);
        snoozeLayout.setVisibility(getChangingConfigurations());
        showDelayButton();
    }

    private void bindLowAlarm(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToHighAlarm(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipLowAlarm(v2);
        });


        next.setOnClickListener(v2 -> {
            goToNotification(controller, v2);
        });
    }

    /**
     * Going back re-runs showHighAlarmGuide, which restores the red colour, the HIGH label and the
     * snooze row.
     */
    private void backToHighAlarm(Controller controller, View v2) {
        showHighAlarmGuide();
        controller.remove();
    }

    private void skipLowAlarm(View view) {
        completeOnboarding();
    }

    private void goToNotification(Controller controller, View v2) {
        showNotificationGuide();
        controller.remove();
    }


    /**
     * Notification page: a bubble above the bottom data area, with the banner, the alarm circle
     * and the snooze button highlighted; the snooze highlight is a rounded rectangle with 8 dp
     * rounding, 0 padding and no options. It rebuilds the same red high-alarm state as
     * showHighAlarmGuide, because the low-alarm page before it switched everything to yellow.
     */
    private void showNotificationGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_bottom), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_speech_bubble_top_left, Gravity.TOP, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.Sound_from_a_notification_can_be);
                            }
                        })
                        .addHighLight(findViewById(R.id.tracker_state_tv), HighLight.Shape.RECTANGLE)
                        .addHighLight(findViewById(R.id.temp_alrm_red_bg_ll), HighLight.Shape.CIRCLE, DimenUtils.dpToPx(this, 0.5f))
                        .addHighLight(findViewById(R.id.snooze_bt), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindNotification(view, controller);
                        }))
                .show();
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.red_bg));
        trackerStateText.setText(R.string.CHECK_BABY);
        tempAlarmBg.setVisibility(View.VISIBLE);
        tempAlarmBg.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
        tempHighText.setText(getResources().getString(R.string.HIGH));
        tempText.setVisibility(View.GONE);
        tempHighText.setVisibility(View.VISIBLE);
        setStatusStyle(tempHighText, tempIcon, R.drawable.temp_alarm, R.color.white);

        rightProgress.setVisibility(View.GONE);
        showSnoozeButtons();
        snoozeButton.setVisibility(View.VISIBLE);
    }

    private void bindNotification(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToLowAlarm(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipNotification(v2);
        });


        next.setOnClickListener(v2 -> {
            goToDismiss(controller, v2);
        });

    }

    /**
     * Going back re-runs the low-alarm page, which switches to yellow and the delay state again.
     */
    private void backToLowAlarm(Controller controller, View v2) {
        showLowAlarmGuide();
        controller.remove();
    }

    private void skipNotification(View view) {
        completeOnboarding();
    }

    private void goToDismiss(Controller controller, View v2) {
        showDismissGuide();
        controller.remove();
    }


    /**
     * Dismiss page: the same red alarm state as the notification page, but the highlight is on the
     * dismiss button. It does not set the snooze button visible itself; the button is already
     * visible because the high-alarm and notification pages, which always come earlier in the
     * sequence, made it so.
     */
    private void showDismissGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_bottom), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_speech_bubble_top_right, Gravity.TOP, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.Dismiss_a_notification_by_clicking_here);
                            }
                        })
                        .addHighLight(findViewById(R.id.tracker_state_tv), HighLight.Shape.RECTANGLE)
                        .addHighLight(findViewById(R.id.temp_alrm_red_bg_ll), HighLight.Shape.CIRCLE, DimenUtils.dpToPx(this, 0.5f))
                        .addHighLight(findViewById(R.id.dismiss_bt), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindDismiss(view, controller);
                        }))
                .show();
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.red_bg));
        trackerStateText.setText(R.string.CHECK_BABY);
        tempAlarmBg.setVisibility(View.VISIBLE);
        tempAlarmBg.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
        tempHighText.setText(getResources().getString(R.string.HIGH));
        tempText.setVisibility(View.GONE);
        tempHighText.setVisibility(View.VISIBLE);
        setStatusStyle(tempHighText, tempIcon, R.drawable.temp_alarm, R.color.white);

        rightProgress.setVisibility(View.GONE);
        showSnoozeButtons();

    }

    private void bindDismiss(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToNotification(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipDismiss(v2);
        });


        next.setOnClickListener(v2 -> {
            goToOnTheGo(controller, v2);
        });

    }

    /**
     * Going back re-runs the notification page, which re-highlights the snooze button and rebuilds
     * the same red state.
     */
    private void backToNotification(Controller controller, View v2) {
        showNotificationGuide();
        controller.remove();
    }

    private void skipDismiss(View view) {
        completeOnboarding();
    }

    private void goToOnTheGo(Controller controller, View v2) {
        showOnTheGoGuide();
        controller.remove();
    }


    /**
     * On-the-go page: highlights the on-the-go row and restores the same normal state as the
     * blue-dots page, with the delay state in the bottom area; this undoes the alarm state when
     * arriving from the dismiss page.
     */
    private void showOnTheGoGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.ont_the_go_ll), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.Enable_On_the_Go_Mode_to_monitor_baby);
                            }
                        })
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindOnTheGo(view, controller);
                        }))
                .show();
        trackerStateText.setBackgroundColor(getResources().getColor(R.color.blue_bg));
        trackerStateText.setText("");

        tempAlarmBg.setVisibility(View.GONE);
        tempText.setText(getResources().getString(R.string.Normal));
        tempText.setVisibility(View.VISIBLE);
        tempHighText.setVisibility(View.GONE);
        setStatusStyle(tempText, tempIcon, R.drawable.temp, R.color.blue_text);

        rightProgress.setVisibility(View.VISIBLE);
        showDelayButton();
    }

    private void bindOnTheGo(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToDismiss(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipOnTheGo(v2);
        });


        next.setOnClickListener(v2 -> {
            goToProgress(controller, v2);
        });
    }

    private void backToDismiss(Controller controller, View v2) {
        showDismissGuide();
        controller.remove();
    }

    private void skipOnTheGo(View view) {
        completeOnboarding();
    }

    private void goToProgress(Controller controller, View v2) {
        showProgressGuide();
        controller.remove();
    }


    /**
     * Progress page: highlights the progress bar and the averages button and switches to the start
     * state. showStartButton does not set the button's visibility or the snooze row, so it relies
     * on the page before it (on-the-go going forward, silence coming back) having called
     * showDelayButton, which leaves the button visible and the row hidden.
     */
    private void showProgressGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.progressbar), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.When_Sensor_is_first_worn);
                            }
                        })
                        .addHighLight(findViewById(R.id.averages_bt), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindProgress(view, controller);

                        }))
                .show();
        showStartButton();
    }

    private void bindProgress(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        back.setOnClickListener(v2 -> {
            backToOnTheGo(controller, v2);
        });


        skip.setOnClickListener(v2 -> {
            skipProgress(v2);
        });


        next.setOnClickListener(v2 -> {
            goToSilence(controller, v2);
        });
    }

    /**
     * Going back re-runs the on-the-go page, which hides the progress row again through
     * showDelayButton.
     */
    private void backToOnTheGo(Controller controller, View v2) {
        showOnTheGoGuide();
        controller.remove();
    }

    private void skipProgress(View view) {
        completeOnboarding();
    }

    private void goToSilence(Controller controller, View v2) {
        showSilenceGuide();
        controller.remove();
    }


    /**
     * Silence page: the same highlights as the progress page with a different text.
     * showDelayButton relabels the button to Delay Notifications and hides the progress row that
     * the progress page had shown.
     */
    private void showSilenceGuide() {
        NewbieGuide.with(this)
                .setLabel("guide1")
                .alwaysShow(true)//总是显示
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(findViewById(R.id.view_data_bottom), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(this, 6.0F)) {
                            @Override
                            protected void offsetMargin(RelativeGuide.MarginInfo mMarginInfo, ViewGroup rootView, View component) {
                                TextView text = component.findViewById(R.id.textView);
                                text.setText(R.string.If_you_wish_to_silence_notifications);
                            }
                        })
                        .addHighLight(findViewById(R.id.averages_bt), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> {
                            bindSilence(view, controller);
                        }))
                .show();
        showDelayButton();
    }

    private void bindSilence(View view, Controller controller) {
        TextView back = view.findViewById(R.id.onboarding_back_tv);
        TextView skip = view.findViewById(R.id.onboarding_skip_tv);
        TextView next = view.findViewById(R.id.onboarding_next_tv);

        // Last page: skip is hidden and next is relabelled, so the only ways out are back and
        // finishing.
        skip.setVisibility(View.INVISIBLE);
        next.setText(R.string.Lets_Go);

        back.setOnClickListener(v2 -> {
            backToProgress(controller, v2);
        });


        next.setOnClickListener(v2 -> {
            finishSilence(v2);
        });
    }

    private void backToProgress(Controller controller, View v2) {
        showProgressGuide();
        controller.remove();
    }

    /**
     * Next on the last page ends the flow the same way as skip does on every earlier page.
     */
    private void finishSilence(View view) {
        completeOnboarding();
    }


    /**
     * Delay state: the progress row is invisible but keeps its space, the averages button is
     * visible with blue text and an outline drawable and reads Delay Notifications, and the snooze
     * row is gone.
     */
    public void showDelayButton() {
        progressLayout.setVisibility(View.INVISIBLE);
        averagesButton.setVisibility(View.VISIBLE);
        snoozeLayout.setVisibility(View.GONE);

        averagesButton.setTextColor(getResources().getColor(R.color.blue_bg));
        averagesButton.setBackgroundResource(R.drawable.button_bg_nocolor_start_blue);
        averagesButton.setText(R.string.Delay_Notifications);
    }

    /**
     * Snooze state: the progress row is invisible, the averages button is gone and the snooze row
     * is shown. The button's text and style are left untouched, so the next call to
     * showDelayButton or showStartButton restyles it.
     */
    public void showSnoozeButtons() {
        progressLayout.setVisibility(View.INVISIBLE);
        averagesButton.setVisibility(View.GONE);
        snoozeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Start state: shows the progress row and relabels the averages button to Start Notifications.
     * Visibility of the button and the snooze row is not set here, so callers must already be in
     * the delay state.
     */
    public void showStartButton() {
        progressLayout.setVisibility(View.VISIBLE);

        averagesButton.setTextColor(getResources().getColor(R.color.blue_bg));
        averagesButton.setBackgroundResource(R.drawable.button_bg_nocolor_start_blue);
        averagesButton.setText(R.string.Start_Notifications);
    }


    /**
     * i is a drawable resource id for the icon, and i2 is a colour resource id that is resolved
     * here for the text.
     */
    private void setStatusStyle(TextView textView, ImageView imageView, int i, int i2) {
        textView.setTextColor(getResources().getColor(i2));
        imageView.setImageResource(i);
    }


    /**
     * Ends the walkthrough from any page. The guided flag key is the preference key joined with
     * the account email, giving one flag per email; if the account still cannot be loaded, no flag
     * is written and the flow goes on anyway. From help the activity only finishes. Otherwise a
     * loading indicator is shown and the stored token, or an empty string when none is stored,
     * goes to presenter.checkToken, and the next screen is chosen in onTokenChecked.
     */
    public void completeOnboarding() {
        if (account == null) {
            account = presenter.getAccountBean();
        }
        if (account != null) {
            prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_ALREADY_GUIDE_APP" + account.realmGet$email(), true).apply();
        }
        if (fromHelp) {
            finish();
        } else {
            showLoading(true);
            String token = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
            presenter.checkToken(token);
        }
    }

    @Override
    public void onTokenChecked() {
        showLoading(false);
        Intent intent;
        // The account is loaded again here if it is still missing. Without one the user logs in
        // again, as the title screen does.
        if (account == null) {
            account = presenter.getAccountBean();
        }
        if (account == null) {
            startActivityAndFinish(0, LoginActivity.class);
            return;
        }
        // Type 1 goes straight to MainActivity without looking at the baby list.
        if (account.realmGet$accountType() == 1) {
            intent = new Intent(MonitoringOnboardingActivity_new.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The empty-list check comes first, so the get(0) calls below always have an element.
            if (account.realmGet$babyBeanList().size() == 0) {
                intent = new Intent(MonitoringOnboardingActivity_new.this, CreateBabyProfileActivity.class);
                startActivity(intent);
                finish();
            } else {
                Log.e(TAG, "MyApplication.babyBeans.get(0):" + account.realmGet$babyBeanList().get(0).toString());
                // Only the first baby in the list decides the route; any other babies are not
                // read.
                String basestation = account.realmGet$babyBeanList().get(0).realmGet$basestation();
                // Both a null value and the literal text "null" count as having no base station.
                if (basestation != null && !basestation.equals("null")) {
                    startActivityAndFinish(0, MainActivity.class);
                } else {
                    startActivityAndFinish(0, GetStartedActivity.class);
                }
            }
        }
    }

    /**
     * Starts toClass from this activity and then finishes this one, so pressing back from the new
     * screen does not return to the walkthrough.
     */
    public void startActivityAndFinish(int enterAni, Class toClass) {
        Intent intent = new Intent(MonitoringOnboardingActivity_new.this, toClass);
        startActivity(intent);
        finish();
    }
}
