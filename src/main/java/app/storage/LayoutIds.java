/*
 * Holds two R.layout ints, set in a static initializer, so they are not compile-time constants.
 */
package app.storage;

public final class LayoutIds {
    public static final int activityMain;
    public static final int drawerTopBg;

    static {
        activityMain = R.layout.activity_main;
        drawerTopBg = R.layout.drawer_top_bg;
    }
}
