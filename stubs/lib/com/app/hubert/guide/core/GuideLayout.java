// NewbieGuide stand-in (stubs/): one guide page over the activity. It dims the window except the
// highlighted views (outlined in white), shows the page's layout and places each relative guide's
// layout next to its highlight.
package com.app.hubert.guide.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;

import java.util.LinkedHashMap;
import java.util.Map;

class GuideLayout extends FrameLayout {

    /**
     * The dim colour is fixed in this stub, while NewbieGuide takes it from the page's background
     * colour setting.
     */
    private static final int DIM_COLOR = 0xB3000000;

    private final GuidePage page;
    private final View pageView;
    private final Map<View, HighLight> relativeViews = new LinkedHashMap<>();
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    GuideLayout(Context context, GuidePage page, Controller controller) {
        super(context);
        this.page = page;
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> {
            if (page.isEverywhereCancelable()) controller.showNextPage();
        });
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.WHITE);
        outline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        LayoutInflater inflater = LayoutInflater.from(context);
        pageView = page.getLayoutRes() != 0 ? inflater.inflate(page.getLayoutRes(), this, false) : null;
        if (pageView != null) addView(pageView);
        for (HighLight highLight : page.getHighLights()) {
            RelativeGuide guide = highLight.getRelativeGuide();
            if (guide == null) continue;
            View view = guide.inflate(this);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            relativeViews.put(view, highLight);
        }
    }

    View getPageView() {
        return pageView != null ? pageView : this;
    }

    /** The highlighted view's rect in this layout's coordinates, grown by its padding; null if it has none. */
    private RectF rectOf(HighLight highLight) {
        View view = highLight.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return null;
        int[] at = new int[2];
        int[] own = new int[2];
        view.getLocationInWindow(at);
        getLocationInWindow(own);
        float left = at[0] - own[0] - highLight.getPadding();
        float top = at[1] - own[1] - highLight.getPadding();
        return new RectF(left, top, left + view.getWidth() + 2 * highLight.getPadding(),
                top + view.getHeight() + 2 * highLight.getPadding());
    }

    private Path shapeOf(HighLight highLight, RectF rect) {
        Path path = new Path();
        switch (highLight.getShape()) {
            case CIRCLE:
                path.addCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, Path.Direction.CW);
                break;
            case ROUND_RECTANGLE:
                path.addRoundRect(rect, highLight.getRound(), highLight.getRound(), Path.Direction.CW);
                break;
            default:
                path.addRect(rect, Path.Direction.CW);
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        for (HighLight highLight : page.getHighLights()) {
            RectF rect = rectOf(highLight);
            if (rect != null) canvas.clipOutPath(shapeOf(highLight, rect));
        }
        canvas.drawColor(DIM_COLOR);
        canvas.restore();
        for (HighLight highLight : page.getHighLights()) {
            RectF rect = rectOf(highLight);
            if (rect != null) canvas.drawPath(shapeOf(highLight, rect), outline);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<View, HighLight> item : relativeViews.entrySet()) {
            RectF rect = rectOf(item.getValue());
            if (rect == null) continue;
            View view = item.getKey();
            RelativeGuide guide = item.getValue().getRelativeGuide();
            RelativeGuide.MarginInfo info = guide.getMarginInfo();
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            // For TOP and BOTTOM this stub centres the guide on the highlight and clamps it inside
            // the layout's width. NewbieGuide instead lines the guide up with the highlight's left
            // edge.
            int x = Math.max(0, Math.min(getWidth() - w, (int) rect.centerX() - w / 2));
            int y = (int) rect.top;
            switch (guide.getGravity()) {
                case Gravity.TOP:
                    y = (int) rect.top - guide.getPadding() - h;
                    break;
                case Gravity.BOTTOM:
                    y = (int) rect.bottom + guide.getPadding();
                    break;
                case Gravity.LEFT:
                    x = (int) rect.left - guide.getPadding() - w;
                    break;
                case Gravity.RIGHT:
                    x = (int) rect.right + guide.getPadding();
                    break;
                default:
            }
            x += info.leftMargin - info.rightMargin;
            y += info.topMargin - info.bottomMargin;
            view.layout(x, y, x + w, y + h);
        }
    }
}
