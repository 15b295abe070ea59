/*
 * Assigns the list, pull-to-refresh, form count and four-line empty-state views of
 * AllFormFragment's layout to its fields, and unbind nulls them. The target is held from
 * construction until unbind. Unbind drops it first, so a second call throws.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;

/**
 * Binds the list, refresh, count and empty-state views of AllFormFragment.
 */
public class AllFormFragment_ViewBinding implements Unbinder {
  private AllFormFragment target;

  /**
   * There is no decor-view constructor. The caller passes the fragment's inflated root view, and
   * all eight ids must be found under it.
   */
  @UiThread
  public AllFormFragment_ViewBinding(AllFormFragment target, View source) {
    this.target = target;

    // A missing id, or a view of a different class, throws with the quoted field description in
    // its message and stops binding at that field.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", AutofitRecyclerView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.formCount = Utils.findRequiredViewAsType(source, R.id.form_count, "field 'formCount'", TextView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    target.emptyViewFirstLine = Utils.findRequiredViewAsType(source, R.id.empty_view_first_line, "field 'emptyViewFirstLine'", TextView.class);
    target.emptyViewSecondLine = Utils.findRequiredViewAsType(source, R.id.empty_view_second_line, "field 'emptyViewSecondLine'", TextView.class);
    target.emptyViewThirdLine = Utils.findRequiredViewAsType(source, R.id.empty_view_third_line, "field 'emptyViewThirdLine'", TextView.class);
    target.emptyViewFourthLine = Utils.findRequiredViewAsType(source, R.id.empty_view_fourth_line, "field 'emptyViewFourthLine'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AllFormFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment holds none of these views, so it can outlive its view hierarchy
    // without keeping it.
    target.recyclerView = null;
    target.swipeRefresh = null;
    target.formCount = null;
    target.emptyView = null;
    target.emptyViewFirstLine = null;
    target.emptyViewSecondLine = null;
    target.emptyViewThirdLine = null;
    target.emptyViewFourthLine = null;
  }
}
