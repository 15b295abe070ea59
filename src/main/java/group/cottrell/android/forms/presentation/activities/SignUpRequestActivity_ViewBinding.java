/*
 * Assigns the sign-up screen's seven views to the fields of SignUpRequestActivity and sets them
 * back to null in unbind. The binding holds the activity from construction until unbind. Unbind
 * clears that hold before the fields, so each binding can be unbound only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the logo, the four text fields, the sign-up button and the toolbar of
 * SignUpRequestActivity. Every id is required.
 */
public class SignUpRequestActivity_ViewBinding implements Unbinder {
  private SignUpRequestActivity target;

  @UiThread
  public SignUpRequestActivity_ViewBinding(SignUpRequestActivity target) {
    // Views are looked up from the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Works on any source view that contains the seven ids, not just the decor view. The target's
   * fields are written directly, so they must not be private.
   */
  @UiThread
  public SignUpRequestActivity_ViewBinding(SignUpRequestActivity target, View source) {
    this.target = target;

    // If an id is missing under source, or its view has another class, the lookup throws with the
    // quoted description in its message. A layout change then fails at bind time rather than at
    // first use of the field.
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.orgNameEditText = Utils.findRequiredViewAsType(source, R.id.organization_name, "field 'orgNameEditText'", EditText.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailEditText'", EditText.class);
    target.phoneNumberEditText = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'phoneNumberEditText'", EditText.class);
    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameEditText'", EditText.class);
    target.submitButton = Utils.findRequiredViewAsType(source, R.id.sign_up, "field 'submitButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpRequestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields, so that a second call fails at the check above.
    this.target = null;

    target.logo = null;
    target.orgNameEditText = null;
    target.emailEditText = null;
    target.phoneNumberEditText = null;
    target.nameEditText = null;
    target.submitButton = null;
    target.toolbar = null;
  }
}
