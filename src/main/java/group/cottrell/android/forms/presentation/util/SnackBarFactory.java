package group.cottrell.android.forms.presentation.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

/**
 * Builds the app's short messages. A message shows as a Snackbar in the given parent or, when the
 * parent is null, in the content view of the activity given as the context. With neither (the
 * application context and no parent), it shows as a Toast.
 */
public final class SnackBarFactory {

    private SnackBarFactory() {
    }

    public static Notice createSnackbar(Context context, View parent, @StringRes int message) {
        return createSnackbar(context, parent, context.getString(message));
    }

    public static Notice createSnackbar(Context context, View parent, String message) {
        View view = parent;
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).findViewById(android.R.id.content);
        }
        if (view != null) {
            return new Notice(Snackbar.make(view, message, Snackbar.LENGTH_LONG), null);
        }
        return new Notice(null, Toast.makeText(context, message, Toast.LENGTH_LONG));
    }

    /**
     * A message ready to show, as a Snackbar or as a Toast.
     */
    public static final class Notice {
        private final Snackbar snackbar;
        private final Toast toast;

        private Notice(Snackbar snackbar, Toast toast) {
            this.snackbar = snackbar;
            this.toast = toast;
        }

        public void show() {
            if (snackbar != null) {
                snackbar.show();
            } else {
                toast.show();
            }
        }
    }
}
