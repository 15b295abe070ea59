/*
 * Replacement for the BottomBarTab class of the BottomBar library (com.roughike.bottombar), which no
 * registry here serves. Written for this project from its callers: one tab of a BottomBar, an icon
 * over a title, with a count badge in its top corner.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one tab as a centred column of a 24dp icon over a 12sp title, with a red rounded count
 * badge at the top, shifted 18dp right of centre and hidden until setBadgeCount gets a positive
 * count; setColor tints the icon and the title together.
 */
public class BottomBarTab extends FrameLayout {

    final ImageView icon;
    final TextView title;
    final TextView badge;

    BottomBarTab(Context context, int id, int iconRes, CharSequence titleText) {
        super(context);
        setId(id);
        setClickable(true);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        int pad = (int) (6 * dp);
        column.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        icon.setImageResource(iconRes);
        column.addView(icon, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        title = new TextView(context);
        title.setText(titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        column.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (18 * dp));
        badge.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        dot.setCornerRadius(9 * dp);
        badge.setBackground(dot);
        badge.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (18 * dp),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.leftMargin = (int) (18 * dp);
        addView(badge, lp);
    }

    /** Shows the count in the badge; a count of 0 or less hides it. */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    public void removeBadge() {
        badge.setText("");
        badge.setVisibility(View.GONE);
    }

    void setColor(int color) {
        title.setTextColor(color);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
