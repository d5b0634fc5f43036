/*
 * Feeds a fixed list of prebuilt Views to a ViewPager. A page's View is added to the container
 * when the pager asks for it and removed when the pager drops it. Each View serves as its own page
 * key, so isViewFromObject compares by identity.
 */
package com.spark.halo.sleepsure.aplist;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    /**
     * The no-argument constructor keeps this empty list, which gives a pager with zero pages.
     */
    ArrayList<View > views = new ArrayList<>();

    public ViewPagerAdapter() {
    }
    public ViewPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull View container, int position) {
        ((ViewPager) container).addView(views.get(position));
        // Returning the View itself makes it the key object that isViewFromObject later matches.
        return views.get(position);
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
