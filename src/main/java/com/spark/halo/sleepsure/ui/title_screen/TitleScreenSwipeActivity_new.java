/*
 * Four-page auto-scrolling intro tour that leads to the sign-up screen; each page, 0 to 3, has its
 * own indicator dot. initViews wires the skip tap, builds the pager in initPages and posts
 * autoScrollRunnable, which steps through all four pages every five seconds. The first touch stops
 * that loop, and the first finger release also jumps back to page 0 once. Tapping skip, or pushing
 * past page 3, calls skipToSignUp, which marks the tour as seen and opens sign-up.
 */
package com.spark.halo.sleepsure.ui.title_screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.views.CanotSlidingViewpager;

import java.util.ArrayList;

public class TitleScreenSwipeActivity_new extends AppCompatActivity implements View.OnClickListener , ViewPager.OnPageChangeListener {

    ImageView indicator1, indicator2, indicator3, indicator4;
    CanotSlidingViewpager viewPager;

    SharedPreferences prefs;

    private View page1View;
    private View page2View;
    private View page3View;
    private View page4View;

    private String tag = TitleScreenSwipeActivity_new.class.getSimpleName();

    /**
     * Starts at -1 so the first run of autoScrollRunnable lands on page 0.
     */
    int currentPage = -1;
    /**
     * False until the first finger release; guards the one-time jump back to page 0 in the touch
     * listener.
     */
    boolean swipedOnce;

    Handler handler = new Handler();
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Sequence: 0, 1, 2, 3, then back to 0, so every page stays in the loop.
            if(currentPage == 3){
                currentPage = 0;
            }else currentPage++;
            viewPager.setCurrentItem(currentPage);
            // The runnable reschedules itself until the Handler's callbacks are removed by a
            // touch, a skip tap or onDestroy.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_screen_swipe);

        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", MODE_PRIVATE);


        initViews();

    }

    private void initViews(){

        indicator1 = findViewById(R.id.iv_1);
        indicator2 = findViewById(R.id.iv_2);
        indicator3 = findViewById(R.id.iv_3);
        indicator4 = findViewById(R.id.iv_4);
        viewPager = findViewById(R.id.viewPager);

        findViewById(R.id.skip_tv).setOnClickListener(this);

        initPages();

        // Posted rather than run directly, so the first advance happens after onCreate returns.
        handler.post(autoScrollRunnable);
    }

    public void initPages() {
        ArrayList<View> pageViewList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        page1View = inflater.inflate(R.layout.pager_title_screen_swipe_1, null);
        page2View = inflater.inflate(R.layout.pager_title_screen_swipe_2, null);
        page3View = inflater.inflate(R.layout.pager_title_screen_swipe_3, null);
        page4View = inflater.inflate(R.layout.pager_title_screen_swipe_4, null);

        pageViewList.add(page1View);
        pageViewList.add(page2View);
        pageViewList.add(page3View);
        pageViewList.add(page4View);


        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pageViewList);

        Log.e(tag, "viewPager:" + viewPager);

        viewPager.setAdapter(viewPagerAdapter);
        // The page listener is added after this call; currentPage stays -1 until
        // autoScrollRunnable's first run sets it to 0.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        viewPager.setScrollble(false);

        // stop auto-scrolling on touch; the first release jumps back to the first page
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Removing every callback ends auto-scroll permanently, since nothing
                        // posts the runnable again.
                        handler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        // First release only: returns to page 0 and consumes the event, so the
                        // pager never sees this up. Later releases fall through to false and are
                        // handled normally. Example: auto-scroll has reached page 2, the user
                        // taps, and the pager shows page 0.
                        if(!swipedOnce){
                            viewPager.setCurrentItem(0);
                            swipedOnce = true;
                            return true;
                        }
                        break;
                }

                return false;
            }
        });

        // if scroll over last page to next, direct to SignUp
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private int scrollPosition;
            private int scrollStartPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Holds the page index last reported during a scroll, to compare with the index
                // captured when dragging began.
                scrollPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollStartPosition = scrollPosition;
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // A drag that settles where it started means the pager could not move; on
                    // index 3, the last of four, that is a push past the end. Example: on page 3 a
                    // left drag settles back on 3, start and end match, and with currentPage 3 the
                    // user goes to sign-up. The != 1 test only matters for a two-page adapter.
                    if (scrollPosition == scrollStartPosition) {
                        int pageCount = viewPager.getAdapter().getCount();
                        if (scrollPosition != 1 && scrollPosition == pageCount -1) {
                            if(currentPage == 3) skipToSignUp();
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.skip_tv:
                // Auto-scroll is stopped before leaving so the runnable does not keep paging a
                // finishing activity.
                handler.removeCallbacksAndMessages(null);
                skipToSignUp();
                break;
        }
    }

    public void skipToSignUp(){
        // TitleScreenActivity reads this flag through PreferenceUtil and, once it is true, skips
        // the tour on later launches.
        PreferenceUtil.getPreferences(this).edit().putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", true).apply();

        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the auto-scroll loop, which would otherwise keep rescheduling itself after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Kept in step with the pager, so autoScrollRunnable continues from a page the user
        // reached by hand.
        currentPage = position;

        // Dot n+1 turns white for page n and the other three turn gray; an index outside 0 to 3
        // leaves the dots unchanged.
        if(currentPage == 0){
            indicator1.setImageResource(R.drawable.swipe_dot_white);
            indicator2.setImageResource(R.drawable.swipe_dot_gray);
            indicator3.setImageResource(R.drawable.swipe_dot_gray);
            indicator4.setImageResource(R.drawable.swipe_dot_gray);
        }else if(currentPage == 1){
            indicator1.setImageResource(R.drawable.swipe_dot_gray);
            indicator2.setImageResource(R.drawable.swipe_dot_white);
            indicator3.setImageResource(R.drawable.swipe_dot_gray);
            indicator4.setImageResource(R.drawable.swipe_dot_gray);
        }else if(currentPage == 2){
            indicator1.setImageResource(R.drawable.swipe_dot_gray);
            indicator2.setImageResource(R.drawable.swipe_dot_gray);
            indicator3.setImageResource(R.drawable.swipe_dot_white);
            indicator4.setImageResource(R.drawable.swipe_dot_gray);
        }else if(currentPage == 3){
            indicator1.setImageResource(R.drawable.swipe_dot_gray);
            indicator2.setImageResource(R.drawable.swipe_dot_gray);
            indicator3.setImageResource(R.drawable.swipe_dot_gray);
            indicator4.setImageResource(R.drawable.swipe_dot_white);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
