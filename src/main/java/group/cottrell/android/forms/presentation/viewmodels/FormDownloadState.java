/*
 * Pairs a Form.State with the icon, color value and description used to show that state. Values
 * come in through the constructor and can be replaced one by one with setters. Nothing checks for
 * null.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import com.mikepenz.iconics.typeface.IIcon;

import group.cottrell.android.forms.data.Form;

/**
 * We need different icons depending on the state of the form
 */
public class FormDownloadState {
    /**
     * The field's name starts with a capital S, unlike the lower-case constructor and setter
     * parameters.
     */
    private Form.State State;
    private IIcon iconDrawableId;
    /**
     * Receives the constructor's color argument; getColorId returns it unchanged.
     */
    private int colorId;
    private String description;


    public FormDownloadState(Form.State state, IIcon iconDrawableId, int color, String description) {
        // The capital-S name makes this unqualified assignment write the field from the lower-case
        // parameter.
        State = state;
        this.iconDrawableId = iconDrawableId;
        this.colorId = color;
        this.description = description;
    }

    public Form.State getState() {
        return State;
    }

    public void setState(Form.State state) {
        State = state;
    }

    public IIcon getIconDrawableId() {
        return iconDrawableId;
    }

    public void setIconDrawableId(IIcon iconDrawableId) {
        this.iconDrawableId = iconDrawableId;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
