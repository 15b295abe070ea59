/*
 * A FrameLayout that adds no behaviour to its superclass; its three constructors pass straight
 * through, so it can be created from code or inflated from XML with a style.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapModeToggleButton extends FrameLayout {
    public MapModeToggleButton( Context context ) {
        super(context);
    }

    public MapModeToggleButton( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public MapModeToggleButton( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
    }
}
