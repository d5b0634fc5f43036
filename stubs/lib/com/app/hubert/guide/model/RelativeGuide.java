// NewbieGuide stand-in (stubs/): a layout shown next to a highlight, on the side given by a Gravity
// (TOP, BOTTOM, LEFT, RIGHT) at padding pixels from it. offsetMargin is called once the layout is
// inflated; the margins it leaves in MarginInfo shift the layout from that place.
package com.app.hubert.guide.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RelativeGuide {

    public static class MarginInfo {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;
    }

    private final int layoutRes;
    private final int gravity;
    private final int padding;
    private final MarginInfo marginInfo = new MarginInfo();

    public RelativeGuide(int layoutRes, int gravity) {
        this(layoutRes, gravity, 0);
    }

    public RelativeGuide(int layoutRes, int gravity, int padding) {
        this.layoutRes = layoutRes;
        this.gravity = gravity;
        this.padding = padding;
    }

    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
    }

    /** Inflates the layout for the guide's page and lets offsetMargin adjust it. */
    public View inflate(ViewGroup page) {
        View view = LayoutInflater.from(page.getContext()).inflate(layoutRes, page, false);
        offsetMargin(marginInfo, page, view);
        return view;
    }

    public int getGravity() {
        return gravity;
    }

    public int getPadding() {
        return padding;
    }

    public MarginInfo getMarginInfo() {
        return marginInfo;
    }
}
