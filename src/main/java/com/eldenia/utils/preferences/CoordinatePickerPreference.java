/*
 * A dialog preference that reads its default value from XML as a string and leaves the dialog
 * content to the superclass.
 */
package com.eldenia.utils.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class CoordinatePickerPreference extends DialogPreference {
    public CoordinatePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
