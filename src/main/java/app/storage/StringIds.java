/*
 * Holds two R.string ints set at class load; they cannot serve as switch labels.
 */
package app.storage;

public final class StringIds {
    public static final int appName;
    public static final int amAltZipFile;

    static {
        appName = R.string.app_name;
        amAltZipFile = R.string.am_alt_zip_file;
    }
}
