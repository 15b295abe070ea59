/*
 * Looks up the padding layout, submit button, card, footer logo and frame layout in
 * FormsFragment's inflated view and stores them in its fields; unbind resets them to null. Unbind
 * may run once per binding.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the card, padding, footer and submit views of FormsFragment from its inflated layout.
 */
public class FormsFragment_ViewBinding implements Unbinder {
  private FormsFragment target;

  /**
   * source must contain all five ids with these classes. Otherwise binding throws at the first one
   * that is missing or mistyped.
   */
  @UiThread
  public FormsFragment_ViewBinding(FormsFragment target, View source) {
    this.target = target;

    target.formPadding = Utils.findRequiredViewAsType(source, R.id.form_padding, "field 'formPadding'", LinearLayout.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", FloatingActionButton.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.footerLogo = Utils.findRequiredViewAsType(source, R.id.footer_logo, "field 'footerLogo'", ImageView.class);
    target.fragmentLayout = Utils.findRequiredViewAsType(source, R.id.fragment_layout, "field 'fragmentLayout'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FormsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The null check above relies on this reset to reject a second unbind.
    this.target = null;

    target.formPadding = null;
    target.submit = null;
    target.cardView = null;
    target.footerLogo = null;
    target.fragmentLayout = null;
  }
}
