/*
 * Runs the app's first screen: a five-page ViewPager of intro pages that auto-advances and leads
 * to sign-up, or skips straight to login or sign-up when the pages were already finished for the
 * installed app version. onCreate sets up logging, the permission check and the pager, and
 * onResume then picks between the delayed redirect and auto-scrolling. The shared preferences file
 * holds the swipe-done flag and the stored app version that drive that choice, and finishSwipe
 * writes both. One Handler carries the auto-scroll loop and the delayed redirect, and onClick and
 * onDestroy cancel everything on it.
 */
package com.spark.halo.sleepsure.ui.title_screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.log.LogMailer;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.utils.FileUtils;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.views.CanotSlidingViewpager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 5 swipe pages. Boolean in preferences
 * if the pages were already shown for the current app version then skip to sign up or login
 */
public class TitleScreenSwipeActivity_new_new extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    ImageView dot1, dot2, dot3, dot4;
    CanotSlidingViewpager viewPager;
    RelativeLayout skipLayout;
    TextView skipText;
    SharedPreferences prefs;

    private View page0, page1, page2, page3, page4;
    private GestureDetector gestureDetector;
    private SwipeListener gestureListener;
    private String tag = TitleScreenSwipeActivity_new_new.class.getSimpleName();
    /**
     * Starts at -1 so the first auto-scroll run moves it to 0. After that, onPageSelected
     * overwrites it with whichever page the pager reports.
     */
    int currentPage = -1;
    /**
     * The no-argument Handler binds to the thread creating the activity, so the posted runnables
     * run on the UI thread and can touch the pager.
     */
    Handler handler = new Handler();
    /**
     * Self-reposting loop every 5000 ms. After page 4 it wraps to 1, not 0, so the sequence is 0,
     * 1, 2, 3, 4, 1, 2… and page 0 is shown only once.
     */
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentPage == 4)
                currentPage = 1;
            else
                currentPage++;
            viewPager.setCurrentItem(currentPage);
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a static flag on SocketManager before anything else runs on this screen.
        SocketManager.loginInvalidHandled = true;
        setContentView(R.layout.activity_title_screen_swipe);
        // Logger must be initialised before checkPermissions, because exportLog, reached from
        // there when permission is already held, writes through Logger.
        Logger.init(this);
        checkPermissions();
        // prefs must be assigned here because onResume, which runs after onCreate, reads it
        // straight away.
        prefs = getApplicationContext().getSharedPreferences(
                "com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", MODE_PRIVATE);
        initViews();
    }

    private String buildDeviceInfo() {
        return "手机型号:" + Build.MODEL + ", SDK版本:" + Build.VERSION.SDK_INT
                + ", 系统版本:" + Build.VERSION.RELEASE + ", 软件版本:" + getAppVersion(this);
    }

    /**
     * Returns the versionName from PackageManager, or "" when the package lookup throws
     * NameNotFoundException. Callers compare the result with the stored version string.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return version;
    }

    private void initViews() {
        skipLayout = findViewById(R.id.skip_rl);
        dot1 = findViewById(R.id.iv_1);
        dot2 = findViewById(R.id.iv_2);
        dot3 = findViewById(R.id.iv_3);
        dot4 = findViewById(R.id.iv_4);
        skipText = findViewById(R.id.skip_tv);
        viewPager = findViewById(R.id.viewPager);//ViewPager绑定


        //设置点击监听器
        skipText.setOnClickListener(this);
        //隐藏跳过栏
        skipLayout.setVisibility(View.GONE);
        //viewPager组件设置
        setupViewPager();
    }

    //viewpager组件设置
    public void setupViewPager() {
        //defining view pages

        ArrayList<View> pageArrayList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        page0 = inflater.inflate(R.layout.pager_title_screen_swipe_0, null);
        page1 = inflater.inflate(R.layout.pager_title_screen_swipe_1, null);
        page2 = inflater.inflate(R.layout.pager_title_screen_swipe_2, null);
        page3 = inflater.inflate(R.layout.pager_title_screen_swipe_3, null);
        page4 = inflater.inflate(R.layout.pager_title_screen_swipe_4, null);
        pageArrayList.add(page0);
        pageArrayList.add(page1);
        pageArrayList.add(page2);
        pageArrayList.add(page3);
        pageArrayList.add(page4);

        //设置ViewPager适配器
        ViewPagerAdapter adapter = new ViewPagerAdapter(pageArrayList);
        // The detector is fed by the touch listener below. Its result decides whether a touch
        // cancels auto-scrolling.
        gestureListener = new SwipeListener();
        gestureDetector = new GestureDetector(this, gestureListener);
        Log.e(tag, "viewPager:" + viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        //viewpager监听设置currentPage的值，决定跳动页的几个弹球的变化画面
        viewPager.addOnPageChangeListener(this);

        viewPager.setScrollble(false);
        // When SwipeListener reports a horizontal fling, auto-scrolling stops for good, since
        // nothing re-posts it until the next onResume. Returning true also consumes that event.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = gestureDetector.onTouchEvent(event);
                if (handled)
                    handler.removeCallbacks(autoScrollRunnable);
                return handled;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // dragPosition is the page that was under the finger when a drag started;
            // scrollPosition is the latest page reported by onPageScrolled. Comparing them at idle
            // tells a swipe that went nowhere from one that changed page.
            private int dragPosition;
            private int scrollPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING)
                    dragPosition = scrollPosition;

                // Leaving happens only when a drag both began and
                // settled on the last page while currentPage is 4, i.e. a swipe past the final
                // page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {//停止了
                    // Example with 5 pages: a drag starting on index 4 that settles back on index
                    // 4 gives 4 == 4 == count - 1, so the user leaves.
                    if (scrollPosition == dragPosition && scrollPosition != 1 && scrollPosition == viewPager.getAdapter().getCount() - 1) {
                        if (currentPage == 4) finishSwipe();
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both conditions must hold to skip the pages: the swipe flag written by finishSwipe, and
        // a stored version equal to the running one. Updating the app therefore shows the pages
        // again.
        boolean isFirst = prefs.getBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false);
        String version = prefs.getString("com.spark.halo.sleepsure.PREF_APP_VERSION", "");
        String currentVersion = getAppVersion(this);
        if (isFirst && (version.equals(currentVersion))) {
            //当不是第一次进入APP时
            //冻结ViewPager
            viewPager.setNoScroll(true);
            //与sharedPreference中Register信息进行判断 进行对应界面跳转
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    //判断用户有无登录过
                    boolean isAlreadyRegistered = prefs.getBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", false);
                    String email = prefs.getString("com.spark.halo.sleepsure.PREF_EMAIL", null);
                    Intent intent;
                    //用户登录情况，判断进入登录界面、注册界面
                    if (isAlreadyRegistered || email != null)
                        intent = new Intent(TitleScreenSwipeActivity_new_new.this, LoginActivity.class);
                    else
                        intent = new Intent(TitleScreenSwipeActivity_new_new.this, SignUpActivity.class);

                    startActivity(intent);
                    // finish removes this screen so Back from login or sign-up does not return
                    // here.
                    finish();
                }
            }, 1000);
        } else {
            //避免重复启动自动翻页
            handler.removeCallbacks(autoScrollRunnable);
            handler.post(autoScrollRunnable);
        }


    }

    //点击监听->skip或register的点击事件 进入到注册界面
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip_tv) {//去掉设置消息
            // Clears both the auto-scroll loop and any pending redirect before leaving, so neither
            // fires after navigation.
            handler.removeCallbacksAndMessages(null);
            finishSwipe();
        }
    }

    //swipe结束，进入注册页面
    public void finishSwipe() {

        String version = prefs.getString("com.spark.halo.sleepsure.PREF_APP_VERSION", "");
        String currentVersion = getAppVersion(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Runs only when the stored version differs from the running one, for example on a fresh
        // install where the stored value is "". It clears the user token and the remember-me
        // value, then records the current version.
        if (!version.equals(currentVersion)) {
            editor.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
            editor.putInt("com.spark.halo.sleepsure.PREF_REMEMBER_ME", 0);
            editor.putString("com.spark.halo.sleepsure.PREF_APP_VERSION", currentVersion);
        }

        // Writing the flag together with the version is what makes the next onResume skip the
        // pages.
        editor.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", true).apply();
        editor.apply();
        // Always goes to sign-up, whatever the login state is.
        startActivity(new Intent(this, SignUpActivity.class));
        finish();
    }

    public void exportLog() {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        // The file name comes from the current time, so each export gets its own name; an existing
        // file with that name is deleted first.
        String fileName = "log " + dateFormat.format(now);
        String filePath = FileUtils.getLogDir() + fileName + ".txt";

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        LogMailer logMailer = new LogMailer(getApplicationContext());
        logMailer.createLogFile(filePath, "HaloSleepSure Alt Log " + dateFormat.format(now));
        // Logger is pointed at the new file, so the device info and version lines below land in
        // it.
        Logger.initWithUri(this, null, filePath);

        //输出设备的基本信息
        try {
            String deviceInfo = buildDeviceInfo();
            Logger.info(tag, deviceInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info(tag, "APP Version：" + getAppVersion(this));
    }

    //权限检查
    private boolean checkPermissions() {
        boolean permitted = true;
        // Exports the log only when both storage permissions are already held. Otherwise it
        // requests them with code 901, and onRequestPermissionsResult handles the answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            exportLog();
            Log.e(tag, "checkPermission: 已经授权！");
        } else {
            permitted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 901);
        }
        return permitted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (901 == requestCode) {
            // An empty result array, which can happen when the request is interrupted, returns
            // without exporting or showing a toast.
            if (grantResults.length <= 0) return;
            Log.e(tag, "onRequestPermissionsResult: grantResults[0]:" + grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportLog();
            } else {
                ToastUtil.showShortToast(this, "Please allow permission, otherwise it cannot be used!");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the auto-scroll loop and any pending redirect so neither runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    //ViewPager选择第几张界面时、4个弹珠的图片变化
    @Override
    public void onPageSelected(int position) {
        //记录当前选择页的位置
        currentPage = position;
        //虚拟手势指示圆点
        if (currentPage == 0) {
            // Only the bar's visibility changes here; the dots keep whatever images they last had.
            skipLayout.setVisibility(View.GONE);
        } else if (currentPage == 1) {
            // The four dots stand for pages 1–4. The one for the current page is white and the
            // rest are gray, so page n lights dot n.
            skipLayout.setVisibility(View.VISIBLE);
            skipText.setText(R.string.Skip);
            dot1.setImageResource(R.drawable.swipe_dot_white);
            dot2.setImageResource(R.drawable.swipe_dot_gray);
            dot3.setImageResource(R.drawable.swipe_dot_gray);
            dot4.setImageResource(R.drawable.swipe_dot_gray);
        } else if (currentPage == 2) {
            skipText.setText(R.string.Skip);
            dot1.setImageResource(R.drawable.swipe_dot_gray);
            dot2.setImageResource(R.drawable.swipe_dot_white);
            dot3.setImageResource(R.drawable.swipe_dot_gray);
            dot4.setImageResource(R.drawable.swipe_dot_gray);
        } else if (currentPage == 3) {
            skipText.setText(R.string.Skip);
            dot1.setImageResource(R.drawable.swipe_dot_gray);
            dot2.setImageResource(R.drawable.swipe_dot_gray);
            dot3.setImageResource(R.drawable.swipe_dot_white);
            dot4.setImageResource(R.drawable.swipe_dot_gray);
        } else if (currentPage == 4) {

            // On the last page the bar's text reads Register, but clicking it still calls
            // finishSwipe like Skip does.
            skipText.setText(R.string.Register);

            dot1.setImageResource(R.drawable.swipe_dot_gray);
            dot2.setImageResource(R.drawable.swipe_dot_gray);
            dot3.setImageResource(R.drawable.swipe_dot_gray);
            dot4.setImageResource(R.drawable.swipe_dot_white);
        }
    }

    /**
     * Required by the interface and left empty. The anonymous listener added in setupViewPager
     * tracks scrolling instead.
     */
    @Override
    public void onPageScrolled(int positionOffset, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }


    /**
     * Reports true only for horizontal flings of more than 100 px, which is what stops
     * auto-scrolling in the touch listener.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Example: a fling from x=500 to x=350 gives 150 > 100, so it counts as a left swipe.
            // The horizontal tests run first, so a diagonal fling past 100 px on both axes counts
            // as horizontal.
            if (e1.getX() - e2.getX() > 100) {
                Log.e(tag, "左滑");
                return true;
            } else if (e2.getX() - e1.getX() > 100) {
                Log.e(tag, "右滑");
                return true;
            } else if (e1.getY() - e2.getY() > 100) {
                Log.e(tag, "上滑");
                return false;
            } else if (e2.getY() - e1.getY() > 100) {
                Log.e(tag, "下滑");
                return false;
            }
            return false;
        }
    }

}
