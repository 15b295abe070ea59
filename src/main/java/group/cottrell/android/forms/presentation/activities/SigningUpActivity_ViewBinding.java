/*
 * Binds the two EditText fields of SigningUpActivity to views looked up by id and nulls them again
 * on unbind.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

// Generated code from Butter Knife. Do not modify!
public class SigningUpActivity_ViewBinding implements Unbinder {
  private SigningUpActivity target;

  @UiThread
  public SigningUpActivity_ViewBinding(SigningUpActivity target) {
    // The one-argument form searches the activity's whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SigningUpActivity_ViewBinding(SigningUpActivity target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is missing or the view has
    // another type.
    target.emailText = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailText'", EditText.class);
    target.orgNameText = Utils.findRequiredViewAsType(source, R.id.organization_name, "field 'orgNameText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SigningUpActivity target = this.target;
    // A second unbind throws rather than doing nothing, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailText = null;
    target.orgNameText = null;
  }
}
