/*
 * Groups the views of one answer button, namely its text view, a circle view and the parent
 * layout, with the BooleanButtonType it stands for. The four-argument constructor fills every
 * field at once. The empty one leaves all of them null until the setters run.
 */
package group.cottrell.android.forms.presentation.viewmodels;

import android.view.View;
import android.widget.TextView;

public class BooleanButtonModel {
    private TextView button;
    private View parentLayout;
    private View circle;
    private BooleanButtonType type;

    /**
     * Arguments come as button, circle, parentLayout, which is not the field order; swapping the
     * two View arguments still compiles.
     */
    public BooleanButtonModel(TextView button, View circle, View parentLayout, BooleanButtonType type) {
        this.button = button;
        this.circle = circle;
        this.parentLayout = parentLayout;
        this.type = type;
    }

    public BooleanButtonModel() {
    }

    public TextView getButton() {
        return button;
    }

    public void setButton(TextView button) {
        this.button = button;
    }

    public BooleanButtonType getType() {
        return type;
    }

    public void setType(BooleanButtonType type) {
        this.type = type;
    }

    public View getParentLayout() {
        return parentLayout;
    }

    public void setParentLayout(View parentLayout) {
        this.parentLayout = parentLayout;
    }

    public View getCircle() {
        return circle;
    }

    public void setCircle(View circle) {
        this.circle = circle;
    }
}
