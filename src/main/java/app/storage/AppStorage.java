/*
 * Chooses a base storage folder for the app and routes file reads, writes, deletes and listings
 * through either java.io or DocumentFile. The DocumentFile path, which opens streams through the
 * current activity's ContentResolver, is used when useDocumentApi() is true. The location choice
 * is read from the "Settings" shared preferences: 0 is external storage, 1 is internal files, 2 is
 * a user-chosen URI, and -1 (unset) falls back according to the SDK level. That choice is held in
 * static fields, along with the cached external and internal "vendor" base folders and the
 * document-API flag. saveStorageLocation clears those caches so the next lookup recomputes them.
 * App, jobs, job-date and settings folders are layered under the base folder through
 * makeSubfolder, which creates them on demand.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import androidx.documentfile.provider.DocumentFile;

/**
 * Static helpers that pick a storage base folder and route file I/O through java.io or, when
 * useDocumentApi() is true, through DocumentFile. Folder lookups cache their results in static
 * fields.
 */
public class AppStorage {

    /**
     * Cached storage location; -1 means not read yet, so readStorageLocation keeps consulting
     * SharedPreferences while the value stays -1.
     */
    static int storageLocation = -1;
    /**
     * Name of the per-job subfolder; getJobDateName fills it with the current yyyyMMdd date when
     * it is null or empty and reuses it afterwards.
     */
    public static String jobDateName;
    /**
     * Fallback activity that getActivity uses when ThemedActivity.getCurrent() yields null;
     * without either, calls that need a context throw or return null.
     */
    public static Activity currentActivity;

    /**
     * Create a subfolder.
     */
    public static File makeSubfolder( File dir, String subfolder ) {
        // Returns the existing or newly created directory dir/subfolder, and replaces a plain file
        // of that name with a directory. Returns null when dir is null, when mkdirs fails or on
        // any exception, but returns dir itself when subfolder is null.
        try {
            if( dir == null ) {
                Log.e( "VENDOR", "makeSubfolder: dir == null!");
                return null;
            }

            if( subfolder == null ) {
                Log.e( "VENDOR", "makeSubfolder: subfolder == null!");
                return dir;
            }

            File sub = new File( dir, subfolder );

            if( sub.exists() ) {
                if( sub.isFile() ) {
                    sub.delete();
                    return sub.mkdirs() ? sub : null;
                }
                return sub;
            }

            return sub.mkdirs() ? sub : null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the named child if it exists, otherwise creates it as a directory; createDirectory
     * may return null, which getDocumentFile treats as a failed walk.
     */
    static DocumentFile findOrCreateDirectory( DocumentFile parent, String name ) {
        DocumentFile file = parent.findFile( name );

        if( file != null && file.exists() )
            return file;

        return parent.createDirectory( name );
    }

    public static InputStream openInputStream( File file ) throws IOException {

        // With the document API, the path is mapped to a DocumentFile and opened through the
        // current activity's ContentResolver. Without an activity, an IOException is thrown.
        if( AppStorage.useDocumentApi() ) {
            DocumentFile document = getDocumentFile( file);

            // A null document, which includes the case where no root DocumentFile is set, surfaces
            // as FileNotFoundException, as a missing file would on the java.io path.
            if( document == null )
                throw new FileNotFoundException( "DocumentFile not found" );

            Context context = getActivity();
            if( context != null ) {
                ContentResolver resolver = context.getContentResolver();
                return resolver.openInputStream( document.getUri() );

            } else
                throw new IOException( "context == null" );

        } else {
            return new FileInputStream( file );
        }
    }

    public static OutputStream openOutputStream( File file, boolean append ) throws IOException {
        if( AppStorage.useDocumentApi() ) {
            // Unlike reads, writes pass createIfNotExists, so a missing file is created in the
            // document tree before it is opened.
            DocumentFile document = getDocumentFile( file, true );

            if( document == null )
                throw new FileNotFoundException( "DocumentFile not found" );

            Context context = getActivity();
            if( context != null ) {
                ContentResolver resolver = context.getContentResolver();
                // "wa" appends and "wt" truncates existing content, matching the append flag that
                // FileOutputStream gets on the java.io path.
                return resolver.openOutputStream( document.getUri(), append ? "wa" : "wt" );

            } else
                throw new IOException( "context == null" );

        } else {
            return new FileOutputStream( file, append );
        }
    }

    public static OutputStream openOutputStream( File file ) throws IOException {
        return openOutputStream( file, false );
    }

    /**
     * Cached result of useDocumentApi: -1 unknown, 1 document API, 0 java.io; saveStorageLocation
     * resets it.
     */
    static int scopedStorageState = -1;

    /**
     * Writes content as UTF-8 through openOutputStream in truncating mode, replacing previous
     * content; returns true on success and false when opening or writing throws IOException.
     */
    public static boolean writeText( File file, String content ) {
        OutputStream output = null;

        try {
            output = openOutputStream( file );
            output.write(content.getBytes(StandardCharsets.UTF_8));
            return true;

        } catch ( IOException e ) {
            e.printStackTrace();

        } finally {
            try { output.close(); } catch ( Exception e ) { e.printStackTrace(); }
        }

        return false;
    }

    /**
     * Updates the in-memory location at once and clears the cached external folder and
     * document-API flag so both are recomputed for the new choice. Preferences are written, and
     * true is returned, only when an activity is available; otherwise the in-memory change still
     * stands and false is returned.
     */
    public static boolean saveStorageLocation( int location, Uri internalUri, Uri userUri ) {
        storageLocation = location;
        cachedExternalFolder = null;
        scopedStorageState = -1;
        Activity activity = getActivity();
        if( activity != null ) {
            SharedPreferences prefs = activity.getSharedPreferences( "Settings", Activity.MODE_PRIVATE );
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("StorageLocation", location);
            // For a user folder both keys hold the same URI; a null URI removes both keys.
            if( location == 2 ) {
                if( userUri == null ) {
                    editor.remove("UserStorageLocation");
                    editor.remove("DocumentTreeFolder");

                } else {
                    editor.putString("UserStorageLocation", userUri.toString() );
                    editor.putString("DocumentTreeFolder", userUri.toString());
                }
            } else if( location == 0 ) {
                // Location 0 stores the given tree URI, or an empty string when none is passed;
                // location 1 leaves both URI keys as they were.
                editor.putString("DocumentTreeFolder", internalUri != null ? internalUri.toString() : "");
            }
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * True only on Android 11 (R) and later when the external base folder is non-null and differs
     * from the internal one; useDocumentApi caches this result.
     */
    static boolean isExternalStorageSeparate() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {

            File externalFolder = getExternalBaseFolder();
            File internalFolder = getInternalBaseFolder();
            if( externalFolder != null ) {
                if( !externalFolder.equals( internalFolder ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With the document API, a path that maps to no document counts as already deleted and returns
     * true.
     */
    public static boolean delete( File file ) {
        if( useDocumentApi() ) {
            DocumentFile documentFile = getDocumentFile( file );
            if( documentFile == null )
                return true;

            return documentFile.delete();
        }

        return file.delete();
    }

    static Activity getActivity() {
        Activity themed = ThemedActivity.getCurrent();

        if( themed != null )
            return themed;

        return currentActivity;
    }

    /**
     * Resolves appSubfolder under the external vendor base folder and creates it when needed; with
     * a null or empty appSubfolder the base folder itself is the app folder.
     */
    public static File getAppFolder() {
        File baseFolder = getExternalBaseFolder();

        if( baseFolder == null ) {
            Log.e( "VENDOR", "getAppFolder: getVendorFolder returns null!");
            return null;
        }

        if( appSubfolder != null && appSubfolder.length() != 0 ) {
            return makeSubfolder( baseFolder, appSubfolder );
        }

        return baseFolder;
    }

    /**
     * Same resolution as getAppFolder, but rooted at the vendor folder inside the activity's
     * internal files directory.
     */
    static File getAppFolderInternal() {
        File baseFolder = getInternalBaseFolder();

        if( baseFolder == null ) {
            Log.e( "VENDOR", "getAppFolder: getVendorFolder returns null!");
            return null;
        }

        if( appSubfolder != null && appSubfolder.length() != 0 ) {
            return makeSubfolder( baseFolder, appSubfolder );
        }

        return baseFolder;
    }

    static String appSubfolder;
    static File cachedExternalFolder;
    /**
     * Root of the document tree that getDocumentFile walks for paths under the app folder; while
     * it is null, getDocumentFile returns null.
     */
    static DocumentFile rootDocumentFile;

    public static DocumentFile getRootDocumentFile() {
        return rootDocumentFile;
    }

    /**
     * Formats the current date as eight digits (year, month, day), using Locale.US so the digits
     * stay ASCII.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdfDate.format(Calendar.getInstance().getTime());
    }

    /**
     * Last-resort guess at shared storage: /storage/emulated/0, else /storage/emulated itself,
     * else /storage/sdcard0, else null.
     */
    static File findEmulatedStorage() {
        File file = new File( "/storage/emulated" );
        if( file.exists() ) {
            File folder = new File( file, "0" );
            if( folder.exists() )
                return folder;

            return file;
        }

        file = new File( "/storage/sdcard0" );
        if( file.exists() )
            return file;

        return null;
    }

    /**
     * When media is not mounted, returns the internal files folder instead. Otherwise it tries, in
     * order, the platform external storage directory, the EXTERNAL_STORAGE variable, the
     * activity's external files dir, the public Documents directory and findEmulatedStorage, and
     * logs each miss. The last candidate is returned even if it does not exist.
     */
    public static File getExternalStorageFolder() {

        String s = Environment.getExternalStorageState();

        if( s == null )
            return null;

        if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
            return getInternalFilesFolder();

        File extStore = Environment.getExternalStorageDirectory();

        if( extStore == null || !extStore.exists() ) {
            Log.e( "VENDOR", "getVendorFolder: Environment.getExternalStorageDirectory() returns null!" );
            extStore = getEnvExternalStorage();

            if( extStore == null || !extStore.exists() ) {
                Log.e( "VENDOR", "getVendorFolder: System.getenv(\"EXTERNAL_STORAGE\") returns null!" );

                Activity context = getActivity();
                if( context != null )
                    extStore = context.getExternalFilesDir( null );

                if( extStore == null || !extStore.exists() ) {
                    Log.e("VENDOR", "getVendorFolder: activity.getExternalFilesDir(null) returns null!");

                    extStore = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );

                    if( extStore == null || !extStore.exists() ) {
                        Log.e("VENDOR", "getVendorFolder: Environment.getExternalStorageDirectory() returns null!");

                        extStore = findEmulatedStorage();

                        if (extStore == null || !extStore.exists())
                            Log.e("VENDOR", "getVendorFolder: getExternalStorageDirectory0() returns null!");
                    }
                }
            }
        }

        return extStore;
    }

    public static DocumentFile getDocumentFile( File file ) {
        return getDocumentFile( file, false );
    }

    /**
     * Maps a java.io path under the app folder to a DocumentFile by walking the root tree one
     * segment at a time. Example: with app folder /s/vendor and file /s/vendor/jobs/a.txt, the
     * relative path is jobs/a.txt. The folder jobs is found or created, then a.txt is looked up
     * and, with createIfNotExists, created as a directory or a file according to
     * file.isDirectory().
     */
    public static DocumentFile getDocumentFile( File file, boolean createIfNotExists ) {
        if( file == null )
            return null;

        DocumentFile folder = getRootDocumentFile();
        if( folder == null )
            return null;

        // what is the root folder, is it internal or external?
        String rootPath = getAppFolder().toString();

        String fullPath = file.getPath();
        // Paths outside the app folder are resolved by DocumentFile.fromFile instead of walking
        // the tree.
        if( fullPath.indexOf( rootPath ) != 0 ) {

            return DocumentFile.fromFile( file );
        }

        if( rootPath.equals( fullPath ) )
            return folder;

        if( fullPath.length() <= rootPath.length() )
            return null;

        // determine relative path
        String relativePath = fullPath.substring( rootPath.length()+1 );

        String[] paths = relativePath.split( "\\/" );

        // Intermediate segments are found or created through findOrCreateDirectory whatever the
        // value of createIfNotExists, so a plain lookup can add folders.
        for( int i = 0; i < paths.length-1; i++ ) {
            folder = findOrCreateDirectory( folder, paths[i] );
            if( folder == null )
                return null;
        }

        // handle last element in paths
        String fileName = paths[paths.length-1];

        DocumentFile f = folder.findFile( fileName );

        // Without createIfNotExists, a missing last segment leaves f null, and null is returned.
        if( f == null || !f.exists() ) {
            if (createIfNotExists) {
                if( file.isDirectory() )
                    f = folder.createDirectory( fileName );
                else
                    f = folder.createFile(null, fileName );
            }
        }

        return f;
    }

    @SuppressLint("NewApi")
    static File getExternalBaseFolder() {
        // A computed folder is reused; a null result is not cached, so the lookup runs again on
        // each call until it succeeds.
        if( cachedExternalFolder != null )
            return cachedExternalFolder;

        File extStore = getPreferredStorageFolder();

        if( extStore != null && extStore.exists() ) {

            Log.d("VENDOR", "extStore=" + extStore );

            // Caches whatever makeSubfolder returns, which is null when the vendor folder cannot
            // be created.
            cachedExternalFolder = makeSubfolder( extStore, "vendor" );
            return cachedExternalFolder;
        }

        Log.e( "VENDOR", "getVendorFolder: extStore is null!" );

        return null;
    }

    static File cachedInternalFolder;

    /**
     * Cached like the external folder, but under the activity's files dir; returns null without
     * caching when no activity or files dir exists.
     */
    public static File getInternalBaseFolder() {
        if( cachedInternalFolder == null ) {
            File intStore = getInternalFilesFolder();

            if( intStore != null && intStore.exists() ) {

                Log.d("VENDOR", "intStore=" + intStore);

                cachedInternalFolder = makeSubfolder( intStore, "vendor" );

            } else {
                Log.e( "VENDOR", "getVendorFolderInternal: intStore is null!" );
                return null;
            }
        }
        return cachedInternalFolder;
    }

    /**
     * With the document API, jobs go under the internal app folder, otherwise under the external
     * one; each call creates the job-date subfolder if it is missing.
     */
    public static File getJobFolder() {
        File jobsFolder = useDocumentApi() ? getJobsFolderInternal() : getJobsFolder();

        if( jobsFolder == null ) {
            Log.e( "VENDOR", "getJobFolder: FileFunctions.getJobsFolder() returns null!");
            return null;
        }

        return makeSubfolder( jobsFolder, getJobDateName() );
    }

    /**
     * Filled once; later calls keep the first date even after the day changes, until jobDateName
     * is reset.
     */
    public static String getJobDateName() {
        if( jobDateName == null || jobDateName.length() == 0 )
            jobDateName = getCurrentDate();

        return jobDateName;
    }

    public static File getJobsFolder() {
        File appFolder = getAppFolder();

        if( appFolder == null ) {
            Log.e("VENDOR", "getJobsFolder: getAppFolder returns null!");
            return null;
        }

        return makeSubfolder( appFolder, "jobs");
    }

    public static File getJobsFolderInternal() {
        File appFolder = getAppFolderInternal();

        if( appFolder == null ) {
            Log.e("VENDOR", "getJobsFolderInternal: getAppFolderInternal returns null!");
            return null;
        }

        return makeSubfolder( appFolder, "jobs" );
    }

    /**
     * Returns the folder named by the EXTERNAL_STORAGE environment variable, or null when the
     * variable is unset or the folder is missing on disk.
     */
    static File getEnvExternalStorage() {
        String fn = System.getenv( "EXTERNAL_STORAGE" );

        if( fn == null )
            return null;

        File dir = new File( fn );
        if( !dir.exists() )
            return null;

        return dir;
    }

    /**
     * Needs an activity; returns null when none is available or when its files dir does not exist.
     */
    public static File getInternalFilesFolder() {
        Activity context = getActivity();
        if( context != null ) {
            File folder = context.getFilesDir();
            if( folder != null && folder.exists() )
                return folder;
        }
        return null;
    }

    public static File getSettingsFolder() {
        File appFolder = getAppFolder();

        if( appFolder == null ) {
            Log.e("VENDOR", "getSettingsFolder: getAppFolder returns null!");
            return null;
        }

        return makeSubfolder( appFolder, "settings" );
    }


    @SuppressLint("NewApi")
    public static File getPreferredStorageFolder() {

        // 0 = external storage, 1 = internal files, 2 = user chosen folder
        switch( getStorageLocation() ) {
            case 1:
                return getInternalFilesFolder();

            case 2:
                // No activity, or a cleared location, gives no folder.
                Uri userUri = getUserStorageUri();
                return userUri != null && userUri.getPath() != null ? new File( userUri.getPath() ) : null;

            case 0:
                return getExternalStorageFolder();

            // Unset or unknown location: internal files on Android 11 and later, shared external
            // storage on earlier versions.
            default:

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                    return getInternalFilesFolder();

                } else {
                    return getExternalStorageFolder();
                }
        }
    }

    public static int getStorageLocation() {
        return readStorageLocation( getActivity() );
    }

    /**
     * Reads preferences only while the cache is -1, so a value once read is not re-read; a missing
     * key or a missing activity leaves -1, and the next call tries again.
     */
    public static int readStorageLocation( Activity context ) {
        if( storageLocation == -1 ) {
            storageLocation = -1;
            if( context != null ) {
                SharedPreferences prefs = context.getSharedPreferences( "Settings", Activity.MODE_PRIVATE );
                storageLocation = prefs.getInt( "StorageLocation", -1 );
            }
        }

        return storageLocation;
    }

    /**
     * A missing key still yields a parsed, non-null Uri; null is returned only when there is no
     * activity.
     */
    public static Uri getUserStorageUri() {
        Activity context = getActivity();
        if( context != null ) {
            SharedPreferences prefs = context.getSharedPreferences( "Settings", Activity.MODE_PRIVATE );
            String uri = prefs.getString( "UserStorageLocation", "" );
            return Uri.parse(uri);
        }
        return null;
    }

    /**
     * Decided on the first call and cached in scopedStorageState; that first call may look up and
     * create the vendor folders through isExternalStorageSeparate.
     */
    public static boolean useDocumentApi() {
        if( scopedStorageState == -1 )
            scopedStorageState = isExternalStorageSeparate() ? 1 : 0;

        return scopedStorageState == 1;
    }

    /**
     * With the document API, child names from the tree are turned back into File objects under
     * folder so callers keep working with java.io paths; returns null when the folder maps to no
     * document.
     */
    public static File[] listFiles( File folder ) {
        if( useDocumentApi() ) {
            DocumentFile file = getDocumentFile( folder );
            if( file != null ) {
                DocumentFile[] children = file.listFiles();
                File[] files = new File[children.length];
                for( int i = 0; i < children.length; i++ ) {
                    files[i] = new File( folder, children[i].getName());
                }
                return files;
            }
            return null;
        }
        return folder.listFiles();
    }
}
