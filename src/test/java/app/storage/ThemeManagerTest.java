package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eldenia.smarttip.FindJTipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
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
}
