// NewbieGuide stand-in (stubs/): the guide library is not served by Maven Central. This keeps the
// members the app calls: a guide built for an activity shows each page's layout over the activity's
// window with the page's views highlighted, hands the inflated page to the caller's listener, goes
// to the next page or closes, and remembers each label it has shown (see core.Builder).
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

public class NewbieGuide {

    private NewbieGuide() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
