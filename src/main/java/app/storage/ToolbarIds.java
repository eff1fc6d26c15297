/*
 * Copies four resource ids into static finals once, when the class initialises, so callers read
 * plain fields instead of R.
 */
package app.storage;

/**
 * Toolbar view id and the theme menu item ids, taken from R when the class loads.
 */
public final class ToolbarIds {
    public static final int toolbarId;
    public static final int autoThemeId;
    public static final int blackThemeId;
    public static final int whiteThemeId;

    static {
        toolbarId = R.id.toolbar;
        autoThemeId = R.id.theme_auto;
        blackThemeId = R.id.theme_black;
        whiteThemeId = R.id.theme_white;
    }
}
