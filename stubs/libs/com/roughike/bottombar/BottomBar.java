/*
 * Replacement for the BottomBar class of the BottomBar library (com.roughike.bottombar), which no
 * registry here serves. Written for this project from its callers: a row of tabs read from the xml
 * resource that the layout names with app:bb_tabXmlResource (declared in res/values/attrs_stubs.xml).
 * That file holds <tabs> with one <tab id="@+id/..." title="@string/..." icon="@drawable/..."/> per
 * tab, in order. The first tab starts selected; tapping a tab selects it; each change of selection,
 * and the setting of a listener, reports the selected tab's id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import group.cottrell.android.forms.R;

public class BottomBar extends LinearLayout {

    private static final int INACTIVE_COLOR = Color.rgb(0x75, 0x75, 0x75);

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private OnTabSelectListener listener;
    private int currentPosition = -1;
    private int activeColor = Color.rgb(0x15, 0x65, 0xC0);

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar, defStyleAttr, 0);
        int tabsXml = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabsXml != 0) {
            loadTabs(tabsXml);
        }
        if (!tabs.isEmpty()) {
            select(0, false);
        }
    }

    private void loadTabs(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) continue;
                int id = parser.getAttributeResourceValue(null, "id", View.NO_ID);
                CharSequence title = getResources().getText(parser.getAttributeResourceValue(null, "title", 0));
                int icon = parser.getAttributeResourceValue(null, "icon", 0);
                final int position = tabs.size();
                BottomBarTab tab = new BottomBarTab(getContext(), id, icon, title);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTabAtPosition(position);
                    }
                });
                tab.setColor(INACTIVE_COLOR);
                tabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the bottom bar's tabs", e);
        }
    }

    /** The listener is told at once about the tab that is selected now, then about each change. */
    public void setOnTabSelectListener(OnTabSelectListener l) {
        listener = l;
        if (l != null && currentPosition >= 0) {
            l.onTabSelected(tabs.get(currentPosition).getId());
        }
    }

    public BottomBarTab getTabAtPosition(int position) {
        return tabs.get(position);
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    public void selectTabAtPosition(int position) {
        select(position, true);
    }

    public void selectTabWithId(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) {
                select(i, true);
                return;
            }
        }
    }

    public void setActiveTabColor(int color) {
        activeColor = color;
        if (currentPosition >= 0) tabs.get(currentPosition).setColor(color);
    }

    private void select(int position, boolean notify) {
        if (position < 0 || position >= tabs.size() || position == currentPosition) return;
        if (currentPosition >= 0) {
            tabs.get(currentPosition).setColor(INACTIVE_COLOR);
            tabs.get(currentPosition).setSelected(false);
        }
        currentPosition = position;
        BottomBarTab tab = tabs.get(position);
        tab.setColor(activeColor);
        tab.setSelected(true);
        if (notify && listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }
}
