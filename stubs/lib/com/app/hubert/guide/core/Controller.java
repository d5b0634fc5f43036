// NewbieGuide stand-in (stubs/): runs one shown guide. Each page is a GuideLayout added over the
// activity's decor view; a tap on a page that is cancelable everywhere goes to the next page, and
// remove() closes the guide.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.app.hubert.guide.model.GuidePage;

import java.util.List;

public class Controller {

    private final Activity activity;
    private final List<GuidePage> pages;
    private GuideLayout current;
    private int index = -1;

    Controller(Activity activity, List<GuidePage> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    void showPage(int pageIndex) {
        remove();
        if (pageIndex >= pages.size()) return;
        index = pageIndex;
        current = new GuideLayout(activity, pages.get(pageIndex), this);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        GuidePage page = pages.get(pageIndex);
        if (page.getOnLayoutInflatedListener() != null) {
            page.getOnLayoutInflatedListener().onLayoutInflated(current.getPageView(), this);
        }
    }

    void showNextPage() {
        showPage(index + 1);
    }

    public void remove() {
        if (current != null && current.getParent() != null) {
            ((ViewGroup) current.getParent()).removeView(current);
        }
        current = null;
    }
}
