/*
 * Looks up four views of BarcodeCaptureActivity by id and stores each in a field, giving the flash
 * and manual-input buttons click listeners that call the activity's methods. The two clickable
 * views are also kept in this binding, so unbind can detach their listeners after nulling the
 * activity's fields. Unbind works only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds BarcodeCaptureActivity's views, routes flash clicks to toggleFlash and
 * manual_barcode_input clicks to openManualTextInputFragment.
 */
public class BarcodeCaptureActivity_ViewBinding implements Unbinder {
  private BarcodeCaptureActivity target;

  /**
   * Kept here rather than read back from the activity, because unbind nulls the activity's fields
   * before it removes these listeners.
   */
  private View viewFlash;
  private View viewManualBarcodeInput;

  @UiThread
  public BarcodeCaptureActivity_ViewBinding(BarcodeCaptureActivity target) {
    // Views are looked up from the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BarcodeCaptureActivity_ViewBinding(final BarcodeCaptureActivity target, View source) {
    this.target = target;

    View view;
    target.barcodeContent = Utils.findRequiredViewAsType(source, R.id.barcode_content, "field 'barcodeContent'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // A view that needs both a field and a listener is found untyped, then cast, so one lookup
    // serves both.
    view = Utils.findRequiredView(source, R.id.flash, "field 'flash' and method 'toggleFlash'");
    target.flash = Utils.castView(view, R.id.flash, "field 'flash'", FloatingActionButton.class);
    viewFlash = view;
    // DebouncingOnClickListener lets one click through and ignores further clicks until its reset
    // runs on the main thread, so a quick double tap toggles the flash once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFlash();
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_barcode_input, "field 'manualBarcodeInput' and method 'openManualTextInputFragment'");
    target.manualBarcodeInput = Utils.castView(view, R.id.manual_barcode_input, "field 'manualBarcodeInput'", FloatingActionButton.class);
    viewManualBarcodeInput = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openManualTextInputFragment();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeCaptureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barcodeContent = null;
    target.toolbar = null;
    target.flash = null;
    target.manualBarcodeInput = null;

    // Removing the listeners stops a later click from calling into the released activity.
    viewFlash.setOnClickListener(null);
    viewFlash = null;
    viewManualBarcodeInput.setOnClickListener(null);
    viewManualBarcodeInput = null;
  }
}
