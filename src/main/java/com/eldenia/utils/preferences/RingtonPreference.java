/*
 * Plain preference that adds nothing beyond the superclass constructor taking a context and
 * attributes.
 */
package com.eldenia.utils.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class RingtonPreference extends Preference {

    public RingtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
