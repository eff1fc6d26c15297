/*
 * Classifies the device screen from its pixel size, font scale and physical diagonal into
 * yes-or-no flags that the query methods return. Each flag starts at -1, and the first query that
 * finds its flag unset runs updateScreenFlags, which sets every flag to 0 or 1 at once, so later
 * queries reuse those results. Nothing shown resets them, so the metrics of the activity passed to
 * the first query decide for the whole process.
 */
package app.storage;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Reads the user's font size factor from the activity's current configuration, 1.0 at the
     * default size.
     */
    public static float getFontScale(Activity ctx) {
        Resources res = ctx.getResources();
        Configuration conf = res.getConfiguration();
        return conf.fontScale;
    }//getFontScale

    // Флаги вычисляются один раз при первом обращении
    private static int normalScreen = -1,
            mediumScreen = -1, largeScreen = -1, extraLargeScreen = -1,
            smallDiagonal = -1, tallScreen = -1;

    /**
     * Needs an Activity for its window manager; sets all six flags in one pass from the same
     * metrics and font scale.
     */
    static void updateScreenFlags(Activity ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float fontScale = ScreenUtils.getFontScale(ctx);

        if ((metrics.widthPixels > 736 && metrics.heightPixels > 736 && fontScale >= 0.8))
            extraLargeScreen = 1;
        else
            extraLargeScreen = 0;

        // A size flag here is 1 only when a size test fails and the font scale is high enough:
        // with 1080 by 2340 pixels at font scale 1.0 every size test passes, so largeScreen,
        // mediumScreen and normalScreen become 0 and tallScreen 1; with 480 by 800 at 1.0 the size
        // tests fail and the font scale sets all three to 1.
        boolean isLargeScreenNormal = ((metrics.widthPixels >= 500 && metrics.heightPixels >= 500));
        boolean isLargeScreenAbnormal = isLargeScreenNormal==false && (fontScale >= 0.8);
        boolean isLargeScreenAndroid = (metrics.widthPixels > 736 && metrics.heightPixels > 736);
        boolean isLargeScreenAndroidAbnormal = isLargeScreenAndroid==false && (fontScale >= 1.0);

        if (isLargeScreenAbnormal || isLargeScreenAndroidAbnormal)
            largeScreen = 1;
        else
            largeScreen = 0;

        boolean isMediumScreenNormal = ((metrics.widthPixels >= 720 && metrics.heightPixels >= 720));
        boolean isMediumScreenAbnormal = isMediumScreenNormal==false && (fontScale >= 1.0);

        if (isMediumScreenAbnormal)
            mediumScreen = 1;
        else
            mediumScreen = 0;

        boolean isNormalScreenNormal = ((metrics.widthPixels >= 500 && metrics.heightPixels >= 500));
        boolean isNormalScreenAbnormal = isNormalScreenNormal==false && (fontScale >= 1.0);

        if (isNormalScreenAbnormal)
            normalScreen = 1;
        else
            normalScreen = 0;

        if (metrics.heightPixels > 2000)
            tallScreen = 1;
        else
            tallScreen = 0;

        // приближенные размеры физического экрана в дюймах
        float widthInches = metrics.widthPixels / metrics.xdpi;
        // Pixels divided by dots per inch give inches; 1080 pixels at 400 dpi is 2.7 inches.
        float heightInches = metrics.heightPixels / metrics.ydpi;

        // диагональ экрана в дюймах
        if (Math.sqrt(widthInches * widthInches + heightInches * heightInches) < 6.0)
            smallDiagonal = 1;
        else
            smallDiagonal = 0;
    }//updateScreenFlags

    public static boolean isTallScreen(Activity ctx) {
        if (tallScreen == -1)
            updateScreenFlags(ctx);
        if (tallScreen == 1)
            return true;
        return false;
    }//isTallScreen

    public static boolean isLargeScreen(Activity ctx) {
        if (largeScreen == -1)
            updateScreenFlags(ctx);
        if (largeScreen == 1)
            return true;
        return false;
    }//isLargeScreen

    public static boolean isMediumScreen(Activity ctx) {
        if (mediumScreen == -1)
            updateScreenFlags(ctx);

        if (mediumScreen == 1)
            return true;
        return false;
    }//isMediumScreen

    public static boolean isNormalScreen(Activity ctx) {
        if (normalScreen == -1)
            updateScreenFlags(ctx);
        if (normalScreen == 1)
            return true;
        return false;
    }//isNormalScreen

}//ScreenUtils
