/*
 * Overrides only getString(int), so every string looked up by id goes through translate with an
 * empty language, while all other lookups keep the behaviour of Resources.
 */
package fonts;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources whose strings pass through the font manager; ThemedActivity returns it while a font
 * is current.
 */
public class FontResources extends Resources {
    final FontManager fontManager;

    public FontResources(FontManager fontManager, AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        this.fontManager = fontManager;
    }

    @Override
    public String getString(int id) throws NotFoundException {
        // Calls super first, so a missing id throws NotFoundException before translate runs.
        return fontManager.translate(super.getString(id), "");
    }
}
