/*
 * Holds the light and dark style ints that ThemeManager.applyTheme passes to setTheme.
 */
package app.storage;

public final class ThemeIds {
    public static final int lightThemeId;
    public static final int darkThemeId;

    static {
        lightThemeId = R.style.Theme_AppLight;
        darkThemeId = R.style.Theme_AppDark;
    }
}
