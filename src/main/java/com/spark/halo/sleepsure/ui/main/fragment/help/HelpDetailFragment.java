package com.spark.halo.sleepsure.ui.main.fragment.help;

import androidx.fragment.app.Fragment;

/**
 * Help detail page that MainActivity keeps among its fragments.
 */
public class HelpDetailFragment extends Fragment {
}
