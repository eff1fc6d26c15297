/*
 * Holds two ints read from R.attr in a static initializer; ThemedActivity reads colorPrimaryAttr.
 */
package app.storage;

public final class AttrIds {
    public static final int colorPrimaryAttr;
    public static final int lightButtonColorAttr;

    static {
        colorPrimaryAttr = R.attr.colorPrimary;
        lightButtonColorAttr = R.attr.lightbuttoncolor;
    }
}
