/*
 * Binds BarcodeInputFragment's cancel and save texts, text layout, description and barcode field,
 * and puts click handlers on the two texts. The two clickable views are also kept in this binding
 * so unbind can detach their listeners. Unbind nulls the fragment's fields, removes both listeners
 * and drops its own references, and it may run only once.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds BarcodeInputFragment's views, and routes cancel clicks to closeBarcodeFragment and
 * save clicks to saveBarcode.
 */
public class BarcodeInputFragment_ViewBinding implements Unbinder {
  private BarcodeInputFragment target;

  /**
   * Kept only so unbind can remove the listeners after the fragment's own fields are nulled.
   */
  private View viewCancel;
  private View viewSave;

  @UiThread
  public BarcodeInputFragment_ViewBinding(final BarcodeInputFragment target, View source) {
    this.target = target;

    View view;
    // Found and cast in two steps, because the untyped view is also needed for the listener and
    // for viewCancel. The message names both the field and the method, so a missing id reports
    // both.
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'closeBarcodeFragment'");
    target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", TextView.class);
    viewCancel = view;
    // DebouncingOnClickListener drops rapid repeat clicks. The anonymous listener captures target,
    // so it must be detached on unbind.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeBarcodeFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'saveBarcode'");
    target.save = Utils.castView(view, R.id.save, "field 'save'", TextView.class);
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveBarcode();
      }
    });
    target.textLayout = Utils.findRequiredViewAsType(source, R.id.text_layout, "field 'textLayout'", LinearLayout.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.barcodeEditText = Utils.findRequiredViewAsType(source, R.id.barcode, "field 'barcodeEditText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeInputFragment target = this.target;
    // This check must come before the listener removal below, where viewCancel would already be
    // null on a second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancel = null;
    target.save = null;
    target.textLayout = null;
    target.description = null;
    target.barcodeEditText = null;

    // Without this, a click after unbinding would still call into the fragment.
    viewCancel.setOnClickListener(null);
    viewCancel = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
  }
}
