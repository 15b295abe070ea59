/*
 * Wraps a SearchView in a small builder whose setters return the same wrapper, so calls chain
 * after on(). setCursorColor finds the query field with a depth-first walk of the view tree. From
 * Android 10 on, it gives that field a new solid-colour cursor drawable. On older versions, or
 * when no EditText is found, it returns without changing anything.
 */
package group.cottrell.android.forms.presentation.util;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import group.cottrell.android.forms.util.Utils;

/**
 * Styles a SearchView: {@code SearchViewStyle.on(searchView).setCursorColor(color)}.
 */
public final class SearchViewStyle {

    /**
     * Cursor width in dp, turned into pixels against the SearchView's context when the drawable is
     * built.
     */
    private static final int CURSOR_WIDTH_DP = 2;

    private final SearchView searchView;

    private SearchViewStyle(SearchView searchView) {
        this.searchView = searchView;
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    /**
     * Sets the colour of the text cursor in the query field. The cursor drawable can only be set
     * from Android 10 on; older versions keep their cursor.
     */
    public SearchViewStyle setCursorColor(@ColorInt int color) {
        EditText query = findEditText(searchView);
        if (query != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // Only the width is given; the cursor's height follows the text line, so 0 is passed
            // for the height.
            cursor.setSize(Utils.dpToPx(CURSOR_WIDTH_DP, searchView.getContext()), 0);
            query.setTextCursorDrawable(cursor);
        }
        return this;
    }

    /**
     * Searches depth-first in child order and returns the first EditText met, which is the view
     * itself if it is one, or null when the subtree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
