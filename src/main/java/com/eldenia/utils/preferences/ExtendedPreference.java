/*
 * Plain preference that adds a protected postAction slot, null at the start, for subclasses.
 */
package com.eldenia.utils.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ExtendedPreference extends Preference {
    protected Runnable postAction = null;
    public ExtendedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
