/*
 * Keeps one shared font and an enabled flag in static fields that every instance reads, and
 * provides a walk that sets that font on each text view under an activity's content view.
 */
package fonts;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's text and font manager. Nothing in the app sets a font or a language, so no font is
 * current, fonts stay disabled and text passes through unchanged.
 */
public class FontManager {
    static boolean enabled = false;
    static Typeface current = null;

    final String packageName;

    public FontManager(String packageName) {
        this.packageName = packageName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static Typeface getCurrent() {
        return current;
    }

    /**
     * No language is set, so the text comes back as given.
     */
    public String translate(String text, String language) {
        return text;
    }

    /**
     * Sets the current font on every text view of the activity's content.
     */
    public void apply(Activity activity) {
        // Starts at android.R.id.content, the container that holds the activity's own layout.
        applyTo(activity.findViewById(android.R.id.content));
    }

    /**
     * Recurses depth first through every child at any depth, so text views nested inside layouts
     * are reached too. A view that is both a TextView and a ViewGroup gets the font and also has
     * its children visited.
     */
    void applyTo(View view) {
        if (view instanceof TextView)
            ((TextView) view).setTypeface(current);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                applyTo(((ViewGroup) view).getChildAt(i));
    }
}
