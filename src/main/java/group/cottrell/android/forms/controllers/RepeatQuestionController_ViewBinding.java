package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mikepenz.iconics.view.IconicsImageView;

import group.cottrell.android.forms.R;

/**
 * Binds RepeatQuestionController's four view fields to views found in a source view, and clears
 * them again on unbind. ButterKnife.bind in the controller's createView relies on this class.
 */
public class RepeatQuestionController_ViewBinding implements Unbinder {
  private RepeatQuestionController target;

  @UiThread
  public RepeatQuestionController_ViewBinding(RepeatQuestionController target, View source) {
    this.target = target;

    // Each lookup is required and typed, so a missing id or a wrong view type fails here with the
    // field named in the message.
    target.tableLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'tableLayout'", LinearLayout.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.add_item, "field 'addButton'", LinearLayout.class);
    target.repeating = Utils.findRequiredViewAsType(source, R.id.repeating, "field 'repeating'", IconicsImageView.class);
    target.addItemText = Utils.findRequiredViewAsType(source, R.id.add_item_text, "field 'addItemText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RepeatQuestionController target = this.target;
    // A second unbind throws because the target reference has already been dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tableLayout = null;
    target.addButton = null;
    target.repeating = null;
    target.addItemText = null;
  }
}
