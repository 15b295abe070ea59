/*
 * Binds RepeatQuestionActivity's views from a root view and undoes this on unbind. The
 * keyboard_close view is kept both as a field and as the owner of a click listener, and unbind
 * clears both. A missing id throws during lookup, and a second unbind throws.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds RepeatQuestionActivity's toolbar, footer logo and buttons, and routes clicks on
 * keyboard_close to hideKeyboard.
 */
public class RepeatQuestionActivity_ViewBinding implements Unbinder {
  private RepeatQuestionActivity target;

  /**
   * Same view as target.keyboardClose, held here as well so unbind can remove the listener after
   * nulling the field.
   */
  private View viewKeyboardClose;

  @UiThread
  public RepeatQuestionActivity_ViewBinding(RepeatQuestionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RepeatQuestionActivity_ViewBinding(final RepeatQuestionActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.footerLogo = Utils.findRequiredViewAsType(source, R.id.footer_logo, "field 'footerLogo'", ImageView.class);
    // Fetched untyped first so one lookup serves both the field and the listener; castView then
    // checks that it is an ImageView.
    view = Utils.findRequiredView(source, R.id.keyboard_close, "field 'keyboardClose' and method 'hideKeyboard'");
    target.keyboardClose = Utils.castView(view, R.id.keyboard_close, "field 'keyboardClose'", ImageView.class);
    viewKeyboardClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideKeyboard();
      }
    });
    // The submit id feeds doneButton, so the layout id and the field name differ.
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'doneButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RepeatQuestionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.footerLogo = null;
    target.keyboardClose = null;
    target.doneButton = null;

    // Removing the listener releases the captured target, so the view no longer references the
    // activity.
    viewKeyboardClose.setOnClickListener(null);
    viewKeyboardClose = null;
  }
}
