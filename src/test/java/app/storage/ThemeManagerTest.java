package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eldenia.smarttip.AboutJTipActivity;
import com.eldenia.smarttip.FindJTipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    @Before
    public void setUp() {
        StorageTest.useInternalStorage();
    }

    @Test
    public void themeItemSavesUiIniAndRestartsScreen() {
        FindJTipActivity find = Robolectric.buildActivity(FindJTipActivity.class).setup().get();
        try {
            shadowOf(find).clickMenuItem(ToolbarIds.blackThemeId);

            assertTrue(find.isFinishing());
            Intent restart = shadowOf(find).getNextStartedActivity();
            assertEquals(FindJTipActivity.class.getName(), restart.getComponent().getClassName());
            IniFile saved = new IniFile();
            saved.loadFrom(ThemeManager.getThemeFile());
            assertEquals("BLACK", saved.getString("UI", "Theme", ""));
            assertTrue(ThemeManager.isBlackTheme());
        } finally {
            ThemeManager.applyThemeAndRestart(find, ThemeManager.AUTO);
        }
    }

    @Test
    public void autoModeFollowsNightMode() {
        ThemeManager.applyThemeAndRestart(ThemedActivity.getCurrent(), ThemeManager.AUTO);
        RuntimeEnvironment.setQualifiers("+night");
        Robolectric.buildActivity(AboutJTipActivity.class).create();
        assertTrue(ThemeManager.isBlackTheme());
        RuntimeEnvironment.setQualifiers("+notnight");
        Robolectric.buildActivity(AboutJTipActivity.class).create();
        assertFalse(ThemeManager.isBlackTheme());
    }
}
