/*
 * A ScrollView whose touch handling can be switched off. When scrolling is disabled,
 * dispatchTouchEvent returns false, so neither the scroll view nor its children receive touches;
 * otherwise every method defers to ScrollView.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FormScrollView extends ScrollView {

  private boolean scrollable = true;

  public FormScrollView(Context context) {
    super(context);
  }

  public FormScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FormScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setScrollingEnabled(boolean enabled) {
    scrollable = enabled;
  }

  /**
   * is scrolling enabled
   *
   * @return true if scrolling is enabled
   */
  public boolean isScrollable() {
    return scrollable;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result;
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // When disabled, a down event is refused by returning false, so no later events of that
        // gesture reach this view.
        result = scrollable ? super.onTouchEvent(ev) : scrollable;
        break;

      default:
        result = super.onTouchEvent(ev);
        break;
    }

    return result;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Disabled scrolling never intercepts touches from children.
    return !scrollable ? false : super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Disabling blocks the whole touch tree below this view, not just scrolling.
    return !scrollable ? false : super.dispatchTouchEvent(ev);
  }
}
