/*
 * Assigns SelectQuestionActivity's toolbar and its two floating action buttons from a root view
 * and nulls them on unbind. A missing or mistyped view throws, and so does a second unbind.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the toolbar and the done and clear buttons of SelectQuestionActivity.
 */
public class SelectQuestionActivity_ViewBinding implements Unbinder {
  private SelectQuestionActivity target;

  @UiThread
  public SelectQuestionActivity_ViewBinding(SelectQuestionActivity target) {
    // Uses the window's decor view as the search root, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectQuestionActivity_ViewBinding(SelectQuestionActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Ids and field names differ here: submit feeds doneButton and clear feeds clearButton.
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'doneButton'", FloatingActionButton.class);
    target.clearButton = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clearButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectQuestionActivity target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.doneButton = null;
    target.clearButton = null;
  }
}
