/*
 * Empty type held by HistoryPresenter, which casts it to HistoryFragment.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

public interface HistoryView {
}
