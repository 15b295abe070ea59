/*
 * Assigns UnassignedActivity's toolbar and two intro controls from a root view and nulls them on
 * unbind, which may run only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the toolbar and the join-organization and new-company buttons of the intro
 * layout into UnassignedActivity. Every id is required.
 */
public class UnassignedActivity_ViewBinding implements Unbinder {
  private UnassignedActivity target;

  @UiThread
  public UnassignedActivity_ViewBinding(UnassignedActivity target) {
    // The decor view covers the whole window, so this works once the content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UnassignedActivity_ViewBinding(UnassignedActivity target, View source) {
    this.target = target;

    // organization_id is bound as a LinearLayout, not a button, so the layout must declare it as
    // that type.
    target.organizationId = Utils.findRequiredViewAsType(source, R.id.organization_id, "field 'organizationId'", LinearLayout.class);
    // The new_company id must be a Button, and a subclass also passes the type check.
    target.newCompany = Utils.findRequiredViewAsType(source, R.id.new_company, "field 'newCompany'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UnassignedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only field references are dropped, since no listeners were set here.
    target.organizationId = null;
    target.newCompany = null;
    target.toolbar = null;
  }
}
