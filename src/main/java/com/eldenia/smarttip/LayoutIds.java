package com.eldenia.smarttip;

/**
 * Layout resource IDs under neutral names. resourceIdB is used by FindJTipActivity.
 */
public final class LayoutIds {
public static final int resourceIdA = R.layout.activity_help;
public static final int resourceIdB = R.layout.activity_find_smartttip;
public static final int resourceIdC = R.layout.activity_about_jtip;
public static final int resourceIdD = R.layout.fragment_jtip;
public static final int activitySmartTip = R.layout.activity_smarttip;


}
