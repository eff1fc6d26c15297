/*
 * Keeps the chosen theme mode, stores it under section UI, key Theme in UI.ini in the settings
 * folder, and applies it to activities. applyTheme reads the file on first use, resolves AUTO from
 * the night-mode bits of the activity's configuration and calls setTheme; applyThemeAndRestart
 * changes the mode, saves it and recreates the activity so its onCreate applies the theme again.
 * isBlackTheme reads the mode and the last AUTO result without touching any activity.
 */
package app.storage;

import android.app.Activity;
import android.content.res.Configuration;

import java.io.File;

public class ThemeManager
{
    // Управляется пользователем
    static final int AUTO=0,
            WHITE=1,
            BLACK=2;

    /**
     * themeMode starts unread (-1) until the first applyTheme reads the mode saved in UI.ini (AUTO
     * when none is). resolvedTheme holds the result of the last AUTO resolution and stays WHITE
     * until applyTheme runs.
     */
    static int themeMode=-1,
                        resolvedTheme=WHITE;

    //******************************

    public static void applyThemeAndRestart(Activity ctx, int theme)
    {
        themeMode = theme;

        saveTheme();

        // Перезапуск активности: the same screen, with its intent and its caller
        ctx.recreate();
    }//applyThemeAndRestart

    //******************************

    static int resolveUiMode(Activity ctx)
    {
        // Keeps only the night bits; UI_MODE_NIGHT_UNDEFINED falls to the default branch and gives
        // WHITE.
        int flags = ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (flags)
        {
            case Configuration.UI_MODE_NIGHT_YES:
               return(BLACK);
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                   return(WHITE);
        }
    }

    //******************************

    static File getThemeFile()
    {
        return(new File(AppStorage.getSettingsFolder(), "UI.ini"));
    }

    //******************************

    public static boolean isBlackTheme()
    {
         // Before applyTheme has run, themeMode is -1, so this returns false.
         if (themeMode == AUTO)
                return (resolvedTheme==BLACK);
        return (themeMode == BLACK);
    }

    //******************************
    // themeManager.applyTheme(activity)
    //******************************

    public static void applyTheme(Activity ctx)
    {
        if (themeMode==-1) {
            String saved=loadThemeSettings().getString("UI", "Theme", "");
            // Any text other than BLACK or WHITE, including AUTO and the empty default for a
            // missing key, becomes AUTO.
            themeMode=saved.equals("BLACK") ? BLACK : saved.equals("WHITE") ? WHITE : AUTO;
        }
        int themeToUse=themeMode;

        if (themeToUse==AUTO) {
            resolvedTheme=resolveUiMode(ctx);
            themeToUse = resolvedTheme;
        }

        switch (themeToUse)
        {
            case WHITE:
                ctx.setTheme(ThemeIds.lightThemeId);
                break;
            case BLACK:
                ctx.setTheme(ThemeIds.darkThemeId);
                break;
        }
    }//applyTheme

    //******************************

    static IniFile loadThemeSettings()
    {
        IniFile s = new IniFile();
        s.loadFrom(getThemeFile());
        return(s);
    }//loadThemeSettings

    //******************************

    static void saveTheme()
    {
        // Loads the existing file first so other entries in UI.ini survive the rewrite.
        IniFile s = loadThemeSettings();
        s.setValue("UI", "Theme", getThemeName());
        s.saveTo(getThemeFile(), s.getContent());
    }//saveTheme

    static String getThemeName() {
        switch (themeMode) {
            case WHITE:
                return "WHITE";
            case BLACK:
                return "BLACK";
            case AUTO:
                return "AUTO";
            default:
                // The unread mode -1 gives an empty name, which applyTheme later reads as AUTO.
                return "";
        }
    }//getThemeName
}//ThemeManager
