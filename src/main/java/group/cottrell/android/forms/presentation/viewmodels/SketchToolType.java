/*
 * Sketch tool kinds that a SketchToolsModel pairs with an icon.
 */
package group.cottrell.android.forms.presentation.viewmodels;

public enum SketchToolType {
    Eraser,
    BigPen
}
