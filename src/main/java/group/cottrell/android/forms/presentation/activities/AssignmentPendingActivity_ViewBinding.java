/*
 * Copies six views from the activity's layout into its fields by id and, on unbind, sets those
 * fields back to null so the activity stops holding them. A view that is missing, or of the wrong
 * type, makes the lookup fail with an exception whose text names the field.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the buttons, texts, logo and toolbar of AssignmentPendingActivity. Every id is
 * required.
 */
public class AssignmentPendingActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null marks that the bindings are already cleared.
   */
  private AssignmentPendingActivity target;

  @UiThread
  public AssignmentPendingActivity_ViewBinding(AssignmentPendingActivity target) {
    // Views are looked up from the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AssignmentPendingActivity_ViewBinding(AssignmentPendingActivity target, View source) {
    this.target = target;

    // The quoted text only names the field in the failure message; the id alone chooses the view.
    target.adminSignInButton = Utils.findRequiredViewAsType(source, R.id.update, "field 'adminSignInButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.info, "field 'info'", TextView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reading and clearing target first means a second unbind throws rather than nulling the
    // fields twice.
    AssignmentPendingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adminSignInButton = null;
    target.cancelButton = null;
    target.toolbar = null;
    target.info = null;
    target.infoText = null;
    target.logo = null;
  }
}
