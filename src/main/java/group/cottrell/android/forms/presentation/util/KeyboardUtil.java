package group.cottrell.android.forms.presentation.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import group.cottrell.android.forms.R;

/**
 * Shows the form screen's keyboard-close icon only while the soft keyboard is up.
 */
public final class KeyboardUtil {

    /**
     * The keyboard counts as shown when it covers more than this share of the window.
     */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    private KeyboardUtil() {
    }

    /**
     * Watches the window's layout and shows the activity's keyboard_close icon while the keyboard
     * is visible, hiding it otherwise.
     * Safe to call on every resume: an activity is watched once.
     */
    public static void registerFormKeyboardIconObserver(final Activity activity) {
        final View root = activity.getWindow().getDecorView();
        final View icon = activity.findViewById(R.id.keyboard_close);
        if (icon == null || root.getTag(R.id.keyboard_close) != null) {
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener listener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect visible = new Rect();
                        root.getWindowVisibleDisplayFrame(visible);
                        int height = root.getRootView().getHeight();
                        boolean keyboardShown =
                                height > 0 && height - visible.bottom > height * KEYBOARD_MIN_SHARE;
                        int visibility = keyboardShown ? View.VISIBLE : View.GONE;
                        if (icon.getVisibility() != visibility) {
                            icon.setVisibility(visibility);
                        }
                    }
                };
        root.setTag(R.id.keyboard_close, listener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
}
