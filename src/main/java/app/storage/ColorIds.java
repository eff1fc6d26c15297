/*
 * Holds one int from R.color, which ThemedActivity uses as the toolbar background.
 */
package app.storage;

public final class ColorIds {
    public static final int toolbarColor;

    static {
        toolbarColor = R.color.colorPrimary;
    }
}
