/*
 * Gathers layout view ids and menu item ids as static int fields, grouped by kind: text and
 * drawing views, buttons, input controls, panels, then menu items. Names that share a value are
 * aliases for one view, so findViewById with either name returns the same object, and a layout
 * needs only one element for each id.
 */
package com.eldenia.smarttip;

/**
 * View and menu item IDs under neutral names. Where JTipActivity2 and SmartTipActivity name one
 * view or item differently, both names hold the same ID.
 */
public final class ViewIds {
/**
 * device_list is the ListView that Start clicks to choose a probe.
 */
public static final int deviceList = R.id.device_list;
public static final int versionText = R.id.version_text;
public static final int statusText = R.id.status_text;
public static final int calibrationText = R.id.calibration_text;
public static final int rangeText = R.id.range_text;
public static final int scaleText = R.id.scale_text;
public static final int toleranceText = R.id.tolerance_text;
public static final int measureText = R.id.measure_text;
public static final int courseText = R.id.course_text;
public static final int signalView = R.id.signal_view;
public static final int courseView = R.id.course_view;

public static final int magnitudeButton = R.id.magnitude_button;
public static final int axisZButton = R.id.axis_z_button;
public static final int axisXyzButton = R.id.axis_xyz_button;
public static final int calibrateButton = R.id.calibration_button;
public static final int calibrationButton = R.id.calibration_button;
public static final int lowButton = R.id.low_button;
public static final int mediumButton = R.id.medium_button;
public static final int highButton = R.id.high_button;
public static final int disconnectButton = R.id.disconnect_button;
public static final int pingButton = R.id.ping_button;
public static final int resetCourseButton = R.id.reset_course_button;
public static final int scanButton = R.id.scan_button;
/**
 * applyButton and setRangeButton both resolve to apply_button, so a click listener set through one
 * name replaces a listener set through the other.
 */
public static final int applyButton = R.id.apply_button;
public static final int setRangeButton = R.id.apply_button;
public static final int autoButton = R.id.auto_button;

public static final int scaleSeekBar = R.id.scale_seek_bar;
public static final int toleranceSeekBar = R.id.tolerance_seek_bar;
public static final int volumeSeekBar = R.id.volume_seek_bar;
public static final int magneticSourceSpinner = R.id.magnetic_source_spinner;
public static final int magSourceSpinner = R.id.magnetic_source_spinner;
public static final int soundTypeSpinner = R.id.sound_type_spinner;
public static final int positionSpinner = R.id.position_spinner;
/**
 * Each level edit has two names: midLevelEdit and referenceEdit are one field, as are minLevelEdit
 * with minEdit and maxLevelEdit with maxEdit, so reading through either name gives the same text.
 */
public static final int midLevelEdit = R.id.mid_level_edit;
public static final int referenceEdit = R.id.mid_level_edit;
public static final int minLevelEdit = R.id.min_level_edit;
public static final int minEdit = R.id.min_level_edit;
public static final int maxLevelEdit = R.id.max_level_edit;
public static final int maxEdit = R.id.max_level_edit;

public static final int normalPanel = R.id.normal_panel;
/**
 * normalPanel2 and normalPanel3 are views distinct from normalPanel, whereas manualPanel2 and
 * manualLimitsPanel below are one view.
 */
public static final int normalPanel2 = R.id.normal_panel2;
public static final int normalPanel3 = R.id.normal_panel3;
public static final int manualPanel = R.id.manual_panel;
public static final int manualPanel2 = R.id.manual_panel2;
public static final int manualLimitsPanel = R.id.manual_panel2;
public static final int controlsPanel = R.id.controls_panel;

public static final int homeItem = R.id.home_item;
public static final int scanItem = R.id.scan_item;
public static final int aboutItem = R.id.about_item;
/**
 * Menu items named after a menu_ resource also carry an action-style alias (menuHeader as
 * actionInfo, menuAxis as actionAxis and so on), so a handler comparing the selected item id
 * against either name matches.
 */
public static final int menuHeader = R.id.menu_header;
public static final int actionInfo = R.id.menu_header;
public static final int menuFirmware = R.id.menu_firmware;
public static final int actionFirmware = R.id.menu_firmware;
public static final int menuAssistMode = R.id.menu_assist_mode;
public static final int actionMode = R.id.menu_assist_mode;
public static final int menuAxis = R.id.menu_axis;
public static final int actionAxis = R.id.menu_axis;
public static final int menuMagneticSource = R.id.menu_magnetic_source;
public static final int actionMagSource = R.id.menu_magnetic_source;
/**
 * The tone item and the two continuous items have a single name each.
 */
public static final int menuDifferentTone = R.id.menu_different_tone;
public static final int menuContinuousOff = R.id.menu_continuous_off;
public static final int menuContinuousOn = R.id.menu_continuous_on;
}
