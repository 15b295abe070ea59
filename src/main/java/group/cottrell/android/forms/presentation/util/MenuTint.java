package group.cottrell.android.forms.presentation.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints the icons of a menu.
 */
public final class MenuTint {

    private MenuTint() {
    }

    /**
     * Tints every item icon, those of sub-menus included, with the colour.
     */
    public static void colorIcons(Activity activity, Menu menu, @ColorInt int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // Mutated, so icons that share the drawable elsewhere keep their colour.
                Drawable tinted = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(tinted, color);
                item.setIcon(tinted);
            }
            if (item.hasSubMenu()) {
                colorIcons(activity, item.getSubMenu(), color);
            }
        }
    }
}
