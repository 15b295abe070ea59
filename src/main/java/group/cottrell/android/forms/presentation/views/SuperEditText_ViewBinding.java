/*
 * Looks up each of SuperEditText's bound child views by id in a source view and assigns them to
 * its fields, then clears those fields again in unbind. Every lookup uses the required variants,
 * so a missing id or a view of the wrong type fails during construction. A single
 * SuperEditText_ViewBinding can be unbound only once.
 */
package group.cottrell.android.forms.presentation.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class SuperEditText_ViewBinding implements Unbinder {
  private SuperEditText target;

  @UiThread
  public SuperEditText_ViewBinding(SuperEditText target) {
    // The one-argument form searches the target itself, since SuperEditText inflates its layout
    // into itself.
    this(target, target);
  }

  @UiThread
  public SuperEditText_ViewBinding(SuperEditText target, View source) {
    this.target = target;

    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
    target.clear = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clear'", LinearLayout.class);
    target.boxedLayout = Utils.findRequiredViewAsType(source, R.id.boxed_layout, "field 'boxedLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuperEditText target = this.target;
    // A second unbind call throws instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the target is no longer held even though its
    // views are released afterwards.
    this.target = null;

    target.hint = null;
    target.input = null;
    target.description = null;
    target.underbar = null;
    target.errorText = null;
    target.clear = null;
    target.boxedLayout = null;
  }
}
