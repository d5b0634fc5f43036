/*
 * Shows a five-page product tour inside one layout, keeping one page visible at a time. The skip,
 * next and back buttons of every page share one click handler that moves pageIndex, and showPage
 * maps the index to a page; index 5 ends the tour. Outside help mode the ending opens
 * MonitoringScreenActivity, and onCreate records 2 under PREF_PRE_ACTIVITY. In help mode the tour
 * simply closes.
 */
package com.spark.halo.sleepsure.ui.guide_step.product_feature_tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringScreenActivity;
import com.spark.halo.sleepsure.ui.guide_step.view.ScrollBottomScrollView;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class ProductFeatureTourActivity extends BaseActivity implements View.OnClickListener{
    ScrollBottomScrollView scrollOne,scrollTwo,scrollThree,scrollFive;

    LinearLayout pageOne, pageTwo, pageFour,pageFive;
    RelativeLayout pageThree;

    /**
     * Buttons per page, with suffix 0 to 4 matching pageIndex; page 0 has no back button.
     */
    TextView skipAll0, next0;
    TextView back1, skipAll1, next1;
    TextView back2, skipAll2, next2;
    TextView back3, skipAll3, next3;
    TextView back4, skipAll4, next4;

    /**
     * Index of the visible page, 0 to 4, with 5 meaning leave; it starts at 0 by the field
     * default.
     */
    int pageIndex;
    boolean fromHelp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feature_tour);
        fromHelp=getIntent().getBooleanExtra("FROM_HELP_TO_PRODUCTFEATURE",false);
        autoLoginByToken();
        // The progress marker is written only in the regular setup flow, not when the tour is
        // replayed from help.
        if(!fromHelp){
            PreferenceUtil.getPreferences(this).edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY",2).apply();
        }
    }

    @Override
    protected void autoLoginByToken() {
        // All five pages and their buttons must be bound before showPage, which is called last to
        // show page 0.
        super.autoLoginByToken();
        pageOne=findViewById(R.id.product_feature_tour_ll_0);
        pageTwo=findViewById(R.id.product_feature_tour_ll_1);
        pageThree=findViewById(R.id.product_feature_tour_ll_2);
        pageFour=findViewById(R.id.product_feature_tour_ll_3);
        pageFive=findViewById(R.id.product_feature_tour_ll_4);

        scrollOne=findViewById(R.id.product_feature_tour_sv_0);
        scrollTwo=findViewById(R.id.product_feature_tour_sv_1);
        scrollThree=findViewById(R.id.product_feature_tour_sv_2);
        scrollFive=findViewById(R.id.product_feature_tour_sv_4);

        skipAll0 = findViewById(R.id.skip_all_tv_0);
        next0 = findViewById(R.id.next_tv_0);

        back1 = findViewById(R.id.back_tv_1);
        skipAll1 = findViewById(R.id.skip_all_tv_1);
        next1 = findViewById(R.id.next_tv_1);

        back2 = findViewById(R.id.back_tv_2);
        skipAll2 = findViewById(R.id.skip_all_tv_2);
        next2 = findViewById(R.id.next_tv_2);

        back3 = findViewById(R.id.back_tv_3);
        skipAll3 = findViewById(R.id.skip_all_tv_3);
        next3 = findViewById(R.id.next_tv_3);

        back4=findViewById(R.id.back_tv_4);
        skipAll4 = findViewById(R.id.skip_all_tv_4);
        next4 = findViewById(R.id.next_tv_4);



        skipAll0.setOnClickListener(this);
        next0.setOnClickListener(this);

        back1.setOnClickListener(this);
        skipAll1.setOnClickListener(this);
        next1.setOnClickListener(this);

        back2.setOnClickListener(this);
        skipAll2.setOnClickListener(this);
        next2.setOnClickListener(this);

        back3.setOnClickListener(this);
        skipAll3.setOnClickListener(this);
        next3.setOnClickListener(this);

        back4.setOnClickListener(this);
        skipAll4.setOnClickListener(this);
        next4.setOnClickListener(this);

        showPage();
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_all_tv_0:
            case R.id.skip_all_tv_1:
            case R.id.skip_all_tv_2:
            case R.id.skip_all_tv_3:
            case R.id.skip_all_tv_4:
                // Skip on any page jumps to 5, e.g. from page 1, so showPage ends the tour at
                // once.
                pageIndex = 5;
                showPage();
                break;

            case R.id.next_tv_0:
            case R.id.next_tv_1:
            case R.id.next_tv_2:
            case R.id.next_tv_3:
            case R.id.next_tv_4:
                // Next on page 4 gives 5, which leads to the same ending as skip.
                pageIndex++;
                showPage();
                break;

            case R.id.back_tv_1:
            case R.id.back_tv_2:
            case R.id.back_tv_3:
            case R.id.back_tv_4:
                // Page 0 has no back button, so the index never drops below 0 this way.
                pageIndex--;
                showPage();
                break;
        }
    }

    public void showPage() {
        // Hiding every page first leaves only the selected page visible, whatever the previous
        // index was.
        pageOne.setVisibility(View.GONE);
        pageTwo.setVisibility(View.GONE);
        pageThree.setVisibility(View.GONE);
        pageFour.setVisibility(View.GONE);
        pageFive.setVisibility(View.GONE);
        if (pageIndex == 0) {
            pageOne.setVisibility(View.VISIBLE);
        } else if (pageIndex == 1) {
            pageTwo.setVisibility(View.VISIBLE);
        } else if (pageIndex == 2) {
            pageThree.setVisibility(View.VISIBLE);
        } else if (pageIndex == 3) {
            pageFour.setVisibility(View.VISIBLE);
        }else if (pageIndex == 4) {
            pageFive.setVisibility(View.VISIBLE);
        } else if (pageIndex == 5) {
            // Help mode finishes without opening the next setup screen; both paths finish, so the
            // tour leaves the back stack.
            if(!fromHelp){
                Intent intent=new Intent(this, MonitoringScreenActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }


}
