/*
 * Replacement for the SwipeLayout class of the AndroidSwipeLayout library (com.daimajia.swipe),
 * which no registry here serves. Written for this project from its callers: only the members the
 * app calls. The last child is the surface; the views given to addDrag lie under it. Opening an
 * edge slides the surface aside by the width of that edge's view, so the view shows; closing slides
 * it back over them. The Left view belongs at the start of the layout, the Right view at its end
 * (layout_gravity); with ShowMode.PullOut they wait outside the bounds and come in with the surface. A horizontal drag by the user opens or closes an edge whose swipe is enabled.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { PullOut }

    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private DragEdge dragEdge = DragEdge.Right;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private boolean open;
    private final int touchSlop;
    private float downX;
    /** Where the surface stood when the finger went down. */
    private float downOffset;
    private float downY;
    private long downTime;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** PullOut, the only mode the app sets, is how this layout always shows its edge views. */
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /** The edge that is open, or was opened last. */
    public DragEdge getDragEdge() {
        return dragEdge;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void open(DragEdge edge) {
        View surface = getSurfaceView();
        if (surface == null) return;
        dragEdge = edge;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        moveSurface(openOffset(edge));
        open = true;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
    }

    public void close() {
        close(true);
    }

    /** Nothing is animated here, so a smooth close and a plain one are the same. */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        moveSurface(0);
        open = false;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The surface's offset that shows the whole view of an edge: Left moves it right. */
    private int openOffset(DragEdge edge) {
        View v = dragViews.get(edge);
        int size = v == null ? 0 : v.getWidth();
        if (v != null && size == 0) {
            v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            size = v.getMeasuredWidth();
        }
        return edge == DragEdge.Left ? size : edge == DragEdge.Right ? -size : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) place((int) surface.getTranslationX());
    }

    private void moveSurface(int offset) {
        place(offset);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
    }

    private void place(int offset) {
        View surface = getSurfaceView();
        surface.setTranslationX(offset);
        // The edge views travel with the surface's edge instead of lying still under it.
        for (Map.Entry<DragEdge, View> e : dragViews.entrySet()) {
            View v = e.getValue();
            int w = v.getWidth() == 0 ? v.getMeasuredWidth() : v.getWidth();
            if (e.getKey() == DragEdge.Left) v.setTranslationX(offset - w);
            else if (e.getKey() == DragEdge.Right) v.setTranslationX(offset + w);
        }
    }

    private boolean canSwipe(DragEdge edge) {
        return dragViews.containsKey(edge)
                && (edge == DragEdge.Left ? leftSwipeEnabled : rightSwipeEnabled);
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTime = ev.getEventTime();
        downOffset = open && getSurfaceView() != null ? getSurfaceView().getTranslationX() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) return super.onTouchEvent(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                moveSurface((int) clamp(downOffset + dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return super.onTouchEvent(ev);
                dragging = false;
                long dt = Math.max(1, ev.getEventTime() - downTime);
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onHandRelease(this, dx * 1000f / dt, 0);
                }
                float offset = surface.getTranslationX();
                DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
                int full = Math.abs(openOffset(edge));
                if (offset != 0 && canSwipe(edge) && Math.abs(offset) * 2 >= full) open(edge);
                else close();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** A drag moves the surface only towards an edge that can be swiped, and no further. */
    private float clamp(float offset) {
        if (offset > 0) return canSwipe(DragEdge.Left) ? Math.min(offset, openOffset(DragEdge.Left)) : 0;
        if (offset < 0) return canSwipe(DragEdge.Right) ? Math.max(offset, openOffset(DragEdge.Right)) : 0;
        return 0;
    }
}
