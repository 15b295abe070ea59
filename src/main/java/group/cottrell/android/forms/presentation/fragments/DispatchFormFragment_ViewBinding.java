/*
 * Puts DispatchFormFragment's section header and its layout, the list, the pull-to-refresh view,
 * and the empty-state view with three of its text lines into the fragment's fields; unbind sets
 * them back to null. The binding keeps the fragment until unbind, which drops that reference first
 * so that a repeat call throws.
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
 * Binds the header, list, refresh and empty-state views of DispatchFormFragment.
 */
public class DispatchFormFragment_ViewBinding implements Unbinder {
  private DispatchFormFragment target;

  /**
   * The caller passes the fragment's inflated root view. Each of the eight ids must be under it,
   * with the class given.
   */
  @UiThread
  public DispatchFormFragment_ViewBinding(DispatchFormFragment target, View source) {
    this.target = target;

    // Lookups run in order, so a missing or mistyped view throws at that field and leaves the
    // later fields unset.
    target.sectionHeader = Utils.findRequiredViewAsType(source, R.id.section_header, "field 'sectionHeader'", TextView.class);
    target.sectionHeaderLayout = Utils.findRequiredViewAsType(source, R.id.section_header_layout, "field 'sectionHeaderLayout'", RelativeLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", AutofitRecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    target.emptyViewSecondLine = Utils.findRequiredViewAsType(source, R.id.empty_view_second_line, "field 'emptyViewSecondLine'", TextView.class);
    target.emptyViewThirdLine = Utils.findRequiredViewAsType(source, R.id.empty_view_third_line, "field 'emptyViewThirdLine'", TextView.class);
    target.emptyViewFourthLine = Utils.findRequiredViewAsType(source, R.id.empty_view_fourth_line, "field 'emptyViewFourthLine'", TextView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DispatchFormFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this before the fields is what the null check above relies on.
    this.target = null;

    target.sectionHeader = null;
    target.sectionHeaderLayout = null;
    target.recyclerView = null;
    target.emptyView = null;
    target.emptyViewSecondLine = null;
    target.emptyViewThirdLine = null;
    target.emptyViewFourthLine = null;
    target.swipeRefresh = null;
  }
}
