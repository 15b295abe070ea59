/*
 * Pairs a sketch tool kind with the Drawable shown for it; both come from the constructor and can
 * later be replaced through setters.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.graphics.drawable.Drawable;

public class SketchToolsModel {
    private SketchToolType sketchToolType;
    private Drawable icon;

    /**
     * No empty constructor exists, so every instance is built with both values given, though
     * either may be null.
     */
    public SketchToolsModel(SketchToolType sketchToolType, Drawable icon) {
        this.sketchToolType = sketchToolType;
        this.icon = icon;
    }

    public SketchToolType getSketchToolType() {
        return sketchToolType;
    }

    public void setSketchToolType(SketchToolType sketchToolType) {
        this.sketchToolType = sketchToolType;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
