package com.eldenia.smarttip;

/**
 * Menu resource IDs under neutral names. FindJTipActivity inflates menuIdA.
 */
public final class MenuIds{
public static final int menuIdA = R.menu.main;

public static final int menuIdB = R.menu.menu_find_smartttip;

public static final int menuIdC = R.menu.menu_help;

public static final int jtip = R.menu.jtip;

public static final int smartTipMenu = R.menu.smarttip;

}
