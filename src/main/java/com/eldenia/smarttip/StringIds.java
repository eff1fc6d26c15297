/*
 * Exposes string resource ids as static int fields, most in pairs of equal value so either naming
 * style resolves to one text; the three sensitivity fields have a single name each. Because the
 * values are read from R, renaming or removing a string resource breaks compilation here rather
 * than failing at run time.
 */
package com.eldenia.smarttip;

/**
 * String resource IDs under neutral names. Where JTipActivity2 and SmartTipActivity name one text
 * differently, both names hold the same ID.
 */
public final class StringIds {
public static final int autoOn = R.string.auto_on;
public static final int autoOnLabel = R.string.auto_on;
public static final int autoOff = R.string.auto_off;
public static final int autoOffLabel = R.string.auto_off;
/**
 * The assist-mode title also serves as modeDialogTitle, so the menu title and the dialog title can
 * never differ.
 */
public static final int assistModeTitle = R.string.assist_mode;
public static final int modeDialogTitle = R.string.assist_mode;
public static final int manual = R.string.mode_manual;
public static final int modeManualLabel = R.string.mode_manual;
public static final int semiAuto = R.string.mode_semi_auto;
public static final int modeSemiAutoLabel = R.string.mode_semi_auto;
public static final int fullAuto = R.string.mode_full_auto;
public static final int modeFullAutoLabel = R.string.mode_full_auto;
public static final int axisXyz = R.string.axis_xyz;
public static final int axisXyzLabel = R.string.axis_xyz;
public static final int axisZ = R.string.axis_z;
public static final int axisZLabel = R.string.axis_z;
public static final int magneticSourceTitle = R.string.magnetic_source;
public static final int sourceDialogTitle = R.string.magnetic_source;
public static final int mag1 = R.string.mag1;
public static final int magMag1Label = R.string.mag1;
public static final int mag2 = R.string.mag2;
public static final int magMag2Label = R.string.mag2;
public static final int mag2PlusMag1 = R.string.mag2_plus_mag1;
public static final int magPlusLabel = R.string.mag2_plus_mag1;
public static final int mag2MinusMag1 = R.string.mag2_minus_mag1;
public static final int magMinusLabel = R.string.mag2_minus_mag1;
/**
 * outOfRange and autoRangeMessage share out_of_range, so editing that one resource changes both
 * messages.
 */
public static final int outOfRange = R.string.out_of_range;
public static final int autoRangeMessage = R.string.out_of_range;
/**
 * scaleLabel and toleranceLabel both point at no_tone_less, so the scale and the tolerance labels
 * show one and the same text.
 */
public static final int scaleLabel = R.string.no_tone_less;
public static final int toleranceLabel = R.string.no_tone_less;
public static final int sensitivityLow = R.string.sensitivity_low;
public static final int sensitivityMedium = R.string.sensitivity_medium;
public static final int sensitivityHigh = R.string.sensitivity_high;
}
