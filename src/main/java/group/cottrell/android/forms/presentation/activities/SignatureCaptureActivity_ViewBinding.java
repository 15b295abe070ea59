/*
 * Puts the toolbar, the submit button and the clear layout of the signature screen into
 * SignatureCaptureActivity's fields, and unbind returns them to null. Unbind works once per
 * binding; a repeat call throws.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the toolbar, submit and clear views of SignatureCaptureActivity.
 */
public class SignatureCaptureActivity_ViewBinding implements Unbinder {
  private SignatureCaptureActivity target;

  @UiThread
  public SignatureCaptureActivity_ViewBinding(SignatureCaptureActivity target) {
    // Views are looked up from the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The source must contain all three ids with these view classes. The lookups run in order, so a
   * gap or mismatch throws before the remaining fields are set.
   */
  @UiThread
  public SignatureCaptureActivity_ViewBinding(SignatureCaptureActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", FloatingActionButton.class);
    target.clear = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clear'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureCaptureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this reference first is what makes a second unbind hit the check above.
    this.target = null;

    target.toolbar = null;
    target.submit = null;
    target.clear = null;
  }
}
