/*
 * Callback reporting a newly chosen date and whether it is today.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history.view;

import java.util.Date;

public interface DateCallback {
    void onDateChanged(boolean isToday, Date date);
}
