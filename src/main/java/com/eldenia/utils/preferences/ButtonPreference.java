/*
 * A preference that works out a background color from its XML backgroundColor attribute. A value
 * starting with '?' is taken as a theme reference and resolved through the current theme. Any
 * other value is parsed as a color and, under the black theme, made darker. resolveThemeColor and
 * getColorCompat are static helpers that turn a theme attribute into a color.
 */
package com.eldenia.utils.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.preference.Preference;

import app.storage.AttrIds;
import app.storage.ThemeManager;

public class ButtonPreference extends Preference {
    public int backgroundColor;


    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        attrs.getAttributeValue(null, "foregroundColor");
        String background = attrs.getAttributeValue(null, "backgroundColor");
        // A null or empty value goes to the parse branch, where the failed parse is caught and
        // black or white is used, depending on the theme.
        if (background != null && background.length() > 0 && background.charAt(0) == '?') {
            int attr = 0;
            final String colorName = "lightbuttoncolor";
            // Only references containing lightbuttoncolor map to an attribute; any other reference
            // leaves attr at 0.
            if (background.indexOf(colorName) != -1) {
                attr = AttrIds.lightButtonColorAttr;
            }
            backgroundColor = resolveThemeColor(context, attr);
        } else {
            try {
                backgroundColor = Color.parseColor(background);
            } catch (Exception e) {
                backgroundColor = ThemeManager.isBlackTheme() ? Color.BLACK : Color.WHITE;
            }
            // darken light colors for the black theme
            if (ThemeManager.isBlackTheme()) {
                // Three exact colors get fixed darker replacements; every other color is lowered
                // channel by channel.
                if (backgroundColor == Color.rgb(250, 250, 210)) {
                    backgroundColor = Color.rgb(74, 74, 74);
                } else if (backgroundColor == Color.rgb(144, 238, 144)) {
                    backgroundColor = Color.rgb(16, 176, 16);
                } else if (backgroundColor == Color.rgb(238, 144, 144)) {
                    backgroundColor = Color.rgb(160, 16, 16);
                } else {
                    int r = Color.red(backgroundColor);
                    int g = Color.green(backgroundColor);
                    int b = Color.blue(backgroundColor);
                    // Only colors with a channel above 128 are darkened: each channel drops by
                    // 108, or becomes 10 if it is 108 or less. For example, (200, 100, 50) becomes
                    // (92, 10, 10), while (100, 100, 100) stays as it is.
                    if (r > 128 || g > 128 || b > 128) {
                        r = (r > 108) ? r - 108 : 10;
                        g = (g > 108) ? g - 108 : 10;
                        b = (b > 108) ? b - 108 : 10;
                    }
                    // Color.rgb makes the result fully opaque, so any parsed alpha is lost.
                    backgroundColor = Color.rgb(r, g, b);
                }
            }
        }
    }

    public static int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        // A resourceId of 0 means the attribute held an inline value, such as a literal color,
        // which is read from data; otherwise the color is loaded from the referenced resource, and
        // white is used if that resource is missing.
        if (typedValue.resourceId == 0) return typedValue.data;
        int color;
        try {
            color = getColorCompat(context, typedValue.resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.e("JMT", "Not found color resource by id: " + typedValue.resourceId);
            color = Color.WHITE;
        }
        return color;
    }

    final static int getColorCompat(Context context, int resId) {
        // Context.getColor exists from API 23 (M) onward; older versions fall back to
        // Resources.getColor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getColor(resId) : context.getResources().getColor(resId);
    }
}
