package group.cottrell.android.forms.presentation.util;

import android.content.Context;
import android.graphics.Typeface;

import group.cottrell.android.forms.FormsLog;

import java.util.Hashtable;

/**
 * Loads each font from the assets once, by its file name, and keeps it for the process.
 */
public final class FontCache {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    private FontCache() {
    }

    /**
     * @return the font, or null (the default font) when the asset cannot be loaded.
     */
    public static Typeface get(String name, Context context) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), name);
            } catch (RuntimeException e) {
                FormsLog.logErrorLocally("FontCache", "get", e);
                return null;
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
