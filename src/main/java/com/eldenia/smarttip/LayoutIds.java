/*
 * Gives each screen's layout resource a named constant; the find screen passes activityFind to
 * initActivity.
 */
package com.eldenia.smarttip;

/**
 * Layout resource IDs of the screens.
 */
public final class LayoutIds {
public static final int activityHelp = R.layout.activity_help;
public static final int activityFind = R.layout.activity_find_smartttip;
public static final int activityAbout = R.layout.activity_about_jtip;
public static final int jtip = R.layout.fragment_jtip;
public static final int activitySmartTip = R.layout.activity_smarttip;


}
