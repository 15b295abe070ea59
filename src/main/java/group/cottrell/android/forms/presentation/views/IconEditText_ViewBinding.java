/*
 * Connects IconEditText's twelve view fields to the views with matching ids in a source view, and
 * unbind sets them back to null. Binding happens in IconEditText's init; unbind may run only once.
 */
package group.cottrell.android.forms.presentation.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class IconEditText_ViewBinding implements Unbinder {
  private IconEditText target;

  @UiThread
  public IconEditText_ViewBinding(IconEditText target) {
    // The view acts as its own source, so each id is looked up among its descendants.
    this(target, target);
  }

  @UiThread
  public IconEditText_ViewBinding(IconEditText target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view has another type; the text names the field
    // in that failure message.
    target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", EditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    // underbar is a plain View, so its lookup checks only that the id exists, not the type.
    target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
    target.clear = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clear'", LinearLayout.class);
    target.boxedLayout = Utils.findRequiredViewAsType(source, R.id.boxed_layout, "field 'boxedLayout'", RelativeLayout.class);
    target.barcodeIconLayout = Utils.findRequiredViewAsType(source, R.id.barcode_icon_layout, "field 'barcodeIconLayout'", RelativeLayout.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.barcode_icon, "field 'icon'", ImageView.class);
    target.clickableLayout = Utils.findRequiredViewAsType(source, R.id.clickable_layout, "field 'clickableLayout'", RelativeLayout.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'closeButton'", ImageView.class);
    target.main = Utils.findRequiredViewAsType(source, R.id.main, "field 'main'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IconEditText target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the host's references to the inflated views.
    target.hint = null;
    target.input = null;
    target.description = null;
    target.underbar = null;
    target.errorText = null;
    target.clear = null;
    target.boxedLayout = null;
    target.barcodeIconLayout = null;
    target.icon = null;
    target.clickableLayout = null;
    target.closeButton = null;
    target.main = null;
  }
}
