/*
 * Pairs a Submission.State with the icon, color resource and description used to show it. The
 * constructor's color argument is marked @ColorRes, so lint expects a color resource id there and
 * not a raw color value.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.support.annotation.ColorRes;

import com.mikepenz.iconics.typeface.IIcon;

import group.cottrell.android.forms.data.Submission;

public class SubmissionViewType {
    private Submission.State State;
    private IIcon iconDrawableId;
    private int colorId;
    private String description;


    public SubmissionViewType(Submission.State state, IIcon iconDrawableId, @ColorRes int color, String description) {
        // The capital-S field takes the lower-case parameter, so no this qualifier is needed.
        State = state;
        this.iconDrawableId = iconDrawableId;
        this.colorId = color;
        this.description = description;
    }

    public Submission.State getState() {
        return State;
    }

    public void setState(Submission.State state) {
        State = state;
    }

    public IIcon getIconDrawableId() {
        return iconDrawableId;
    }

    public void setIconDrawableId(IIcon iconDrawableId) {
        this.iconDrawableId = iconDrawableId;
    }

    /**
     * getColor and getColorId read the same colorId field, and setColor and setColorId both write
     * it, so the two pairs are interchangeable.
     */
    public int getColor() {
        return colorId;
    }

    public void setColor(int color) {
        this.colorId = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }
}
