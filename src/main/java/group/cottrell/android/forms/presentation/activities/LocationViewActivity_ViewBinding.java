/*
 * Assigns LocationViewActivity's toggle and toolbar fields from a root view and nulls them on
 * unbind, which throws if called twice.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.ToggleView;

/**
 * Binds the toggle view and toolbar of LocationViewActivity. Both ids are required.
 */
public class LocationViewActivity_ViewBinding implements Unbinder {
  private LocationViewActivity target;

  @UiThread
  public LocationViewActivity_ViewBinding(LocationViewActivity target) {
    // Looks up views from the window's decor view, so the activity's layout must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LocationViewActivity_ViewBinding(LocationViewActivity target, View source) {
    this.target = target;

    // Throws IllegalStateException naming the field if the id is absent or the view is not a
    // ToggleView.
    target.toggleView = Utils.findRequiredViewAsType(source, R.id.toggle_view, "field 'toggleView'", ToggleView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a repeat call hits the check above.
    this.target = null;

    target.toggleView = null;
    target.toolbar = null;
  }
}
