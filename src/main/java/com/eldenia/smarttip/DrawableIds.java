/*
 * Maps drawable resource ids to static fields, each icon appearing twice as a pair of equal
 * values, so code written against either naming style loads the same resource.
 */
package com.eldenia.smarttip;

/**
 * Menu icon IDs under neutral names. Where JTipActivity2 and SmartTipActivity name one icon
 * differently, both names hold the same ID.
 */
public final class DrawableIds {
public static final int auto = R.drawable.ic_auto;
public static final int iconAuto = R.drawable.ic_auto;
public static final int manual = R.drawable.ic_manual;
public static final int iconManual = R.drawable.ic_manual;
public static final int axisXyz = R.drawable.ic_axis_xyz;
public static final int iconAxis = R.drawable.ic_axis_xyz;
public static final int axisZ = R.drawable.ic_axis_z;
public static final int iconAxisZ = R.drawable.ic_axis_z;
public static final int mag1 = R.drawable.ic_mag1;
public static final int iconMag1 = R.drawable.ic_mag1;
public static final int mag2 = R.drawable.ic_mag2;
public static final int iconMag2 = R.drawable.ic_mag2;
/**
 * The sum icon's second name is iconMagDefault; both names still point at ic_mag_sum.
 */
public static final int mag2PlusMag1 = R.drawable.ic_mag_sum;
public static final int iconMagDefault = R.drawable.ic_mag_sum;
public static final int mag2MinusMag1 = R.drawable.ic_mag_diff;
public static final int iconMagMinus = R.drawable.ic_mag_diff;
}
