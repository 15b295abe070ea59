/*
 * Connects FormProgressFragment's fields to views found in the inflated layout and routes clicks
 * on the save button and the cancel action to submitForm and closeView. The constructor fills
 * every field; unbind reverses it, nulling the fields and detaching both click listeners, and may
 * run only once.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;

/**
 * Code is automatically generated via Butterknife.
 */
public class FormProgressFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a repeated call is detected.
   */
  private FormProgressFragment target;

  /**
   * These two fields keep the save button and cancel action views so unbind can detach their click
   * listeners.
   */
  private View view2131231151;

  private View view2131230873;

  @UiThread
  public FormProgressFragment_ViewBinding(final FormProgressFragment target, View source) {
    this.target = target;

    target.submitText = Utils.findRequiredViewAsType(source, R.id.submit_text, "field 'submitText'", TextView.class);
    target.formProgressContainer = Utils.findRequiredViewAsType(source, R.id.form_progress_container, "field 'formProgressContainer'", RelativeLayout.class);
    target.completionAmount = Utils.findRequiredViewAsType(source, R.id.completion_amount, "field 'completionAmount'", TextView.class);

    View viewId = Utils.findRequiredView(source, R.id.submit_progress_save_button, "field 'saveButton' and method 'submitForm'");
    target.saveButton = Utils.castView(viewId, R.id.submit_progress_save_button, "field 'saveButton'", Button.class);

    view2131231151 = viewId;
    // DebouncingOnClickListener suppresses a click that arrives immediately after another, then
    // calls doClick.
    viewId.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.submitForm();
      }
    });

    viewId = Utils.findRequiredView(source, R.id.cancel_action, "field 'cancelAction' and method 'closeView'");
    target.cancelAction = Utils.castView(viewId, R.id.cancel_action, "field 'cancelAction'", TextView.class);

    view2131230873 = viewId;
    viewId.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.closeView();
      }
    });

    target.progressViewCircle = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressViewCircle'", FormProgressCircle.class);
    target.unsavedLayout = Utils.findRequiredViewAsType(source, R.id.unsaved_layout, "field 'unsavedLayout'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    final FormProgressFragment target = this.target;
    // A second unbind throws; the fragment avoids this by nulling its Unbinder after the first
    // call.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.submitText = null;
    target.formProgressContainer = null;
    target.completionAmount = null;
    target.saveButton = null;
    target.cancelAction = null;
    target.progressViewCircle = null;
    target.unsavedLayout = null;

    view2131231151.setOnClickListener(null);
    view2131231151 = null;

    view2131230873.setOnClickListener(null);
    view2131230873 = null;
  }
}
