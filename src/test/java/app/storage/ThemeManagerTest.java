/*
 * Tests ThemeManager with Robolectric activities. Choosing the black theme saves it and recreates
 * the screen, a saved theme is applied when a screen is created, the toolbar height depends on
 * screen size, and AUTO follows night mode. The theme mode is static, so tests that change it
 * restore AUTO in a finally block.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldenia.smarttip.AboutJTipActivity;
import com.eldenia.smarttip.FindJTipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    @Before
    public void setUp() {
        StorageTest.useInternalStorage();
    }

    @Test
    public void themeItemSavesUiIniAndRestartsScreen() {
        ActivityController<FindJTipActivity> screen = Robolectric.buildActivity(FindJTipActivity.class,
                new Intent().putExtra("Start12", "2")).setup();
        FindJTipActivity find = screen.get();
        try {
            shadowOf(find).clickMenuItem(ToolbarIds.blackThemeId);
            // Lets queued main-thread work run, so the screen has been recreated before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();

            // the same screen comes back, with its own intent
            assertNotSame(find, screen.get());
            assertEquals("2", screen.get().getIntent().getStringExtra("Start12"));
            IniFile saved = new IniFile();
            saved.loadFrom(ThemeManager.getThemeFile());
            assertEquals("BLACK", saved.getString("UI", "Theme", ""));
            assertTrue(ThemeManager.isBlackTheme());
        } finally {
            // Restores AUTO so the black theme does not carry into later tests.
            ThemeManager.applyThemeAndRestart(screen.get(), ThemeManager.AUTO);
        }
    }

    @Test
    public void themeSavedByAnEarlierRunIsApplied() {
        assertTrue(AppStorage.writeText(ThemeManager.getThemeFile(), "[UI]\nTheme=BLACK\n\n"));
        // a new process has not read it yet
        ThemeManager.themeMode = -1;
        try {
            // Creating a screen reads the file and applies the saved BLACK.
            Robolectric.buildActivity(AboutJTipActivity.class).create();
            assertTrue(ThemeManager.isBlackTheme());
        } finally {
            ThemeManager.themeMode = ThemeManager.AUTO;
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void newToolbarIsFiftyDpTallOnASmallDenseScreen() {
        // 320x470 dp at density 2 is 640 pixels wide, under 720: a medium screen
        AboutJTipActivity about = Robolectric.buildActivity(AboutJTipActivity.class).create().get();
        // 50 dp at density 2 is 100 pixels.
        assertEquals(100, about.findViewById(ToolbarIds.toolbarId).getLayoutParams().height);
    }

    @Test
    public void autoModeFollowsNightMode() {
        // AUTO is set first so the night qualifier, not a saved choice, decides the theme.
        ThemeManager.applyThemeAndRestart(ThemedActivity.getCurrent(), ThemeManager.AUTO);
        RuntimeEnvironment.setQualifiers("+night");
        Robolectric.buildActivity(AboutJTipActivity.class).create();
        assertTrue(ThemeManager.isBlackTheme());
        // Each new screen evaluates the mode again, so after switching to notnight the theme is no
        // longer black.
        RuntimeEnvironment.setQualifiers("+notnight");
        Robolectric.buildActivity(AboutJTipActivity.class).create();
        assertFalse(ThemeManager.isBlackTheme());
    }
}
