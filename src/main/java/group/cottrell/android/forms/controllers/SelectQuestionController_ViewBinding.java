/*
 * Fills the two view fields of SelectQuestionController from an inflated layout, looked up by id
 * and type, and clears them again on unbind.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.AutofitRecyclerView;
import group.cottrell.android.forms.presentation.views.SuperSelectView;

public class SelectQuestionController_ViewBinding implements Unbinder {
  private SelectQuestionController target;

  @UiThread
  public SelectQuestionController_ViewBinding(SelectQuestionController target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, if the id is missing or the view has
    // another class.
    target.superSelectView = Utils.findRequiredViewAsType(source, R.id.super_select_view, "field 'superSelectView'", SuperSelectView.class);
    target.inlineSelectList = Utils.findRequiredViewAsType(source, R.id.inline_select_list, "field 'inlineSelectList'", AutofitRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectQuestionController target = this.target;
    // target is nulled on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.superSelectView = null;
    target.inlineSelectList = null;
  }
}
