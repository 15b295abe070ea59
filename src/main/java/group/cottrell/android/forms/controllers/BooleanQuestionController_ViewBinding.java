/*
 * Binds BooleanQuestionController's booleanControl to the view with id boolean_control in the
 * inflated layout and clears that field again on unbind. findRequiredViewAsType fails when that
 * view is missing or is not a BooleanControl.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.BooleanControl;

public class BooleanQuestionController_ViewBinding implements Unbinder {
  private BooleanQuestionController target;

  @UiThread
  public BooleanQuestionController_ViewBinding(BooleanQuestionController target, View source) {
    this.target = target;

    target.booleanControl = Utils.findRequiredViewAsType(source, R.id.boolean_control, "field 'booleanControl'", BooleanControl.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BooleanQuestionController target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.booleanControl = null;
  }
}
