/*
 * Binds WebAuthActivity's toolbar, barcodeContent and flash fields to views found by id under a
 * root view, and sends flash clicks to toggleFlash through a DebouncingOnClickListener. unbind
 * clears those fields and the click listener, and can be called only once.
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

public class WebAuthActivity_ViewBinding implements Unbinder {
  private WebAuthActivity target;

  /**
   * Holds the flash view so unbind can remove its click listener.
   */
  private View view2131230944;

  @UiThread
  public WebAuthActivity_ViewBinding(WebAuthActivity target) {
    // Uses the window's decor view as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WebAuthActivity_ViewBinding(final WebAuthActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.barcodeContent = Utils.findRequiredViewAsType(source, R.id.barcode_content, "field 'barcodeContent'", FrameLayout.class);
    // Found once and used both as the flash field and as the click source; findRequiredView fails
    // when the id is absent.
    view = Utils.findRequiredView(source, R.id.flash, "field 'flash' and method 'toggleFlash'");
    target.flash = Utils.castView(view, R.id.flash, "field 'flash'", FloatingActionButton.class);
    view2131230944 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFlash();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WebAuthActivity target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.barcodeContent = null;
    target.flash = null;

    view2131230944.setOnClickListener(null);
    view2131230944 = null;
  }
}
