package app.storage;

/**
 * Layout resource ids copied from R at class initialization time.
 */
public final class LayoutIds {
    public static final int firstLayoutId;
    public static final int secondLayoutId;

    static {
        firstLayoutId = R.layout.activity_main;
        secondLayoutId = R.layout.drawer_top_bg;
    }
}
