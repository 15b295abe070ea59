/*
 * Binds DateTimeControllerBase's superEditText to the view with id super_edit_text in the inflated
 * layout and clears that field again on unbind. findRequiredViewAsType fails when that view is
 * missing or has another type.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.IconEditText;

public class DateTimeControllerBase_ViewBinding implements Unbinder {
  private DateTimeControllerBase target;

  @UiThread
  public DateTimeControllerBase_ViewBinding(DateTimeControllerBase target, View source) {
    this.target = target;

    target.superEditText = Utils.findRequiredViewAsType(source, R.id.super_edit_text, "field 'superEditText'", IconEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DateTimeControllerBase target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.superEditText = null;
  }
}
