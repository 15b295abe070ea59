/*
 * Keeps its children as a stack and hands each card's placement to a StackTransformer made once in
 * init. Adding or removing a card updates the transformer's count and posts updateFormPositions,
 * so placement runs after layout. With two or more cards, a mostly horizontal move past the touch
 * slop is intercepted. Each later move widens the overlap factor by the finger's offset and places
 * every card again, and lifting or cancelling ends the drag.
 */
package group.cottrell.android.forms.presentation.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import group.cottrell.android.forms.presentation.fragments.QuestionsFragment;

/**
 * Tablet layout of a form and its open sub-forms as overlapping cards, one child view per card,
 * the form first and the newest sub-form last (on top). StackTransformer places the cards; only
 * the top card is active. A horizontal drag spreads the cards while it lasts.
 */
public class StackedFormsLayout extends FrameLayout {

    /**
     * Receives the stack count, overlap factor and swipe flag set here, and places each card from
     * them.
     */
    private StackTransformer stackTransformer;
    private Activity activity;
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * True from the move that passes the slop until up or cancel; while it holds, this layout
     * takes the gesture.
     */
    private boolean dragging;

    public StackedFormsLayout(Context context) {
        super(context);
        init(context);
    }

    public StackedFormsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StackedFormsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Null when no Activity wraps the context; the transformer receives it as it is.
        activity = findActivity(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        stackTransformer = new StackTransformer(1, 0f, activity);
        stackTransformer.updateOverlayFactor();
        stackTransformer.setInitialForm(true);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public StackTransformer getStackTransformer() {
        return stackTransformer;
    }

    public int getFormCount() {
        return getChildCount();
    }

    /**
     * Places every card for its position in the stack. Run after layout, since a single card is
     * centred by its width.
     */
    public void updateFormPositions() {
        for (int i = 0; i < getChildCount(); i++) {
            stackTransformer.transformPage(getChildAt(i), i);
        }
    }

    /**
     * Adds a card on top of the stack.
     */
    public void addForm(View card) {
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        restack(false);
    }

    public void removeForm(View card) {
        removeView(card);
        // Animation is asked for only when the removal leaves a single card.
        restack(getChildCount() == 1);
    }

    private void restack(boolean animateSingleForm) {
        stackTransformer.setNumberOfStacked(getFormCount());
        stackTransformer.setAnimateSingleForm(animateSingleForm);
        // Posted rather than run at once, so children are measured before their positions are
        // computed.
        post(this::updateFormPositions);
    }

    /**
     * True when the fragment's card is below another card.
     */
    public boolean isFormInActive(QuestionsFragment fragment) {
        int index = indexOfForm(fragment.getView());
        // -1 (not in this layout) and the top index both give false: with 3 cards, only indices 0
        // and 1 give true.
        return index >= 0 && index < getChildCount() - 1;
    }

    /**
     * Climbs from the view through its parents until one is a direct child of this layout, then
     * returns that child's index.
     */
    private int indexOfForm(View view) {
        while (view != null) {
            ViewParent parent = view.getParent();
            if (parent == this) {
                return indexOfChild(view);
            }
            view = (parent instanceof View) ? (View) parent : null;
        }
        return -1;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        stackTransformer.updateOverlayFactor();
        post(this::updateFormPositions);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With fewer than two cards there is nothing to spread, so touches go to the children.
        if (getFormCount() < 2) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Only a move past the slop that is more horizontal than vertical starts a drag:
                // with slop 16, dx 20 and dy 5 qualifies, but dx 20 and dy 30 does not.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The transformer clears the swipe after placing the last card, so it is set again
                // for every move.
                int spaces = Math.max(1, getFormCount() - 1);
                // The offset is split over the gaps: with 3 cards and a 100 px drag, the factor is
                // base + 50. It never drops below the default, so dragging left cannot tighten the
                // stack.
                float base = stackTransformer.getDefaultOverlapFactor() * stackTransformer.multiplier();
                stackTransformer.setSwiped(true);
                stackTransformer.setOverlapFactor(
                        Math.max(stackTransformer.getDefaultOverlapFactor(), base + (event.getX() - downX) / spaces));
                updateFormPositions();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the drag so the next gesture starts fresh, then places the cards once
                // more.
                dragging = false;
                updateFormPositions();
                return true;
            default:
                // Other actions, such as extra pointers, are consumed while dragging.
                return true;
        }
    }
}
