/*
 * Swaps a view's background between the focused and unfocused boxed drawables, following the
 * hasFocus flag passed in.
 */
package group.cottrell.android.forms.presentation.util;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import group.cottrell.android.forms.R;

public class FocusedBoxedLayout{


    public static void onBackgroundFocus(boolean hasFocus, View view){
        // The current background must be a GradientDrawable or null. Otherwise this cast throws
        // ClassCastException before any swap happens.
        GradientDrawable bg = (GradientDrawable) view.getBackground();

        if (hasFocus){
            view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.boxed_text_focused));
        }
        else{
            view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.boxed_text_unfocused));
        }
    }
}
