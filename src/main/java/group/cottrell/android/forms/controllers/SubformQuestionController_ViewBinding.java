/*
 * Finds the row layout, preview and progress circle by id in the source view and assigns them,
 * each cast to its field's type, to the controller; unbind undoes this exactly once.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;

/**
 * Binds the row layout, preview text and progress circle of SubformQuestionController
 * from its answer view.
 */
public class SubformQuestionController_ViewBinding implements Unbinder {
  private SubformQuestionController target;

  @UiThread
  public SubformQuestionController_ViewBinding(SubformQuestionController target, View source) {
    this.target = target;

    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", RelativeLayout.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", TextView.class);
    // As with the fields above, this throws if the view is missing or is not a FormProgressCircle;
    // the quoted field name appears in that message.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", FormProgressCircle.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubformQuestionController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a repeated unbind fails the check above instead of clearing the
    // fields twice.
    this.target = null;

    target.layout = null;
    target.preview = null;
    target.progressBar = null;
  }
}
