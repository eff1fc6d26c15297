/*
 * Holds three R.id ints, set in a static initializer rather than as constants, so they cannot be
 * switch case labels.
 */
package app.storage;

public final class ViewIds {
    public static final int editRover;
    public static final int listRover;
    public static final int mainWebView;

    static {
        editRover = R.id.edit_rover;
        listRover = R.id.list_rover;
        mainWebView = R.id.main_web_view;
    }
}
