package app.storage;

/**
 * View ids from R, each assigned once in the static initializer.
 */
public final class ViewIds {
    public static final int firstViewId;
    public static final int secondViewId;
    public static final int thirdViewId;

    static {
        firstViewId = R.id.edit_rover;
        secondViewId = R.id.list_rover;
        thirdViewId = R.id.main_web_view;
    }
}
