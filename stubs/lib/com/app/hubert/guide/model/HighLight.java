// NewbieGuide stand-in (stubs/): a highlighted view: its shape, corner radius (round rectangles),
// padding around it and the relative guide shown next to it, if any.
package com.app.hubert.guide.model;

import android.view.View;

public class HighLight {

    public enum Shape { CIRCLE, RECTANGLE, ROUND_RECTANGLE }

    private final View view;
    private final Shape shape;
    private final int round;
    private final int padding;
    private final RelativeGuide relativeGuide;

    HighLight(View view, Shape shape, int round, int padding, RelativeGuide relativeGuide) {
        this.view = view;
        this.shape = shape;
        this.round = round;
        this.padding = padding;
        this.relativeGuide = relativeGuide;
    }

    public View getView() {
        return view;
    }

    public Shape getShape() {
        return shape;
    }

    public int getRound() {
        return round;
    }

    public int getPadding() {
        return padding;
    }

    public RelativeGuide getRelativeGuide() {
        return relativeGuide;
    }
}
