package app.storage;

/**
 * String resource ids assigned once from R when the class loads.
 */
public final class StringIds {
    public static final int firstStringId;
    public static final int secondStringId;

    static {
        firstStringId = R.string.app_name;
        secondStringId = R.string.am_alt_zip_file;
    }
}
