/*
 * Tests AppStorage's folder choice and DebugLog's output under Robolectric. useInternalStorage is
 * shared with other test classes to reset the static folder caches and select the internal
 * location. The settings and job folders lie in a vendor folder under the activity's files folder,
 * and a user location needs a current screen. Debug lines land in the job folder with a timestamp.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.eldenia.smarttip.AboutJTipActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    File vendor;

    /**
     * Makes a current activity and points storage at this test's files folder; the folder caches
     * are static and would still name an earlier test's folder.
     */
    public static File useInternalStorage() {
        // The files folder is returned so callers can build expected paths such as vendor on it.
        File files = Robolectric.buildActivity(AboutJTipActivity.class).create().get().getFilesDir();
        AppStorage.cachedInternalFolder = null;
        AppStorage.jobDateName = null;
        AppStorage.saveStorageLocation(1, null, null);
        return files;
    }

    @Before
    public void setUp() {
        vendor = new File(useInternalStorage(), "vendor");
    }

    static String read(File file) throws Exception {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void foldersLieUnderTheInternalLocation() throws Exception {
        assertTrue(vendor.mkdirs());
        // a plain file in the way gives way to the folder
        assertTrue(new File(vendor, "settings").createNewFile());
        assertFalse(AppStorage.useDocumentApi());
        assertEquals(new File(vendor, "settings"), AppStorage.getSettingsFolder());
        // Asking again gives the same folder, now a directory where the plain file was.
        assertTrue(AppStorage.getSettingsFolder().isDirectory());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The job folder is jobs/ followed by today's date as yyyyMMdd.
        assertEquals(new File(vendor, "jobs/" + today), AppStorage.getJobFolder());
        assertTrue(AppStorage.getJobFolder().isDirectory());
    }

    @Test
    public void aUserLocationWithNoScreenCurrentGivesNoFolder() {
        AppStorage.saveStorageLocation(2, null, Uri.parse("file:///sdcard/survey"));
        // While a screen is current, a file URI maps to its path.
        assertEquals(new File("/sdcard/survey"), AppStorage.getPreferredStorageFolder());
        // no screen is current once the last one pauses
        ThemedActivity.current = null;
        assertNull(AppStorage.getPreferredStorageFolder());
    }

    @Test
    public void debugLinesGoToTheJobFolderAndHighLevelsAreSkipped() throws Exception {
        assertTrue(DebugLog.writeJtipDebug("a=1"));
        assertTrue(DebugLog.writeJtipDebug("b=2"));
        // Level 5 is not written yet still returns true; level 4 is written.
        assertTrue(DebugLog.writeSurveyDebugLevel("skipped", 5));
        assertTrue(DebugLog.writeSurveyDebugLevel("kept", 4));
        File job = AppStorage.getJobFolder();
        String jtip = read(new File(job, "jtipdebug.txt"));
        // Each line is a timestamp with four fraction digits, a comma and the text, and lines are
        // appended in order.
        assertTrue(jtip, jtip.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{4},a=1\n[^\n]*,b=2\n"));
        String survey = read(new File(job, "surveydebug.txt"));
        assertTrue(survey, survey.matches("[^\n]*,kept\n"));
    }
}
