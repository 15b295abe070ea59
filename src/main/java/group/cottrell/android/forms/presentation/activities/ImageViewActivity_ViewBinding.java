/*
 * Wires ImageViewActivity's views from a root view into its fields, and unbind undoes this. The
 * one-argument constructor uses the window's decor view as that root, so the content view must
 * already be set. Unbind may run only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds ImageViewActivity's clear layout and toolbar, and routes clicks on clear_answer to
 * clearAnswer.
 */
public class ImageViewActivity_ViewBinding implements Unbinder {
  private ImageViewActivity target;

  /**
   * Kept so unbind can detach the click listener it set, since clear_answer has no field on the
   * target.
   */
  private View viewClearAnswer;

  @UiThread
  public ImageViewActivity_ViewBinding(ImageViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageViewActivity_ViewBinding(final ImageViewActivity target, View source) {
    this.target = target;

    View view;
    target.clear = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clear'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.clear_answer, "method 'clearAnswer'");
    viewClearAnswer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearAnswer();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageViewActivity target = this.target;
    // A second unbind throws, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clear = null;
    target.toolbar = null;

    // Detaching the listener drops the anonymous listener's captured target, so the view no longer
    // holds the activity.
    viewClearAnswer.setOnClickListener(null);
    viewClearAnswer = null;
  }
}
