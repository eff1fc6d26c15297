/*
 * Collects menu resource IDs as constants; the find screen passes main to createOptionsMenu.
 */
package com.eldenia.smarttip;

/**
 * Menu resource IDs of the screens.
 */
public final class MenuIds{
public static final int main = R.menu.main;

public static final int find = R.menu.menu_find_smartttip;

public static final int help = R.menu.menu_help;

public static final int jtip = R.menu.jtip;

public static final int smartTipMenu = R.menu.smarttip;

}
