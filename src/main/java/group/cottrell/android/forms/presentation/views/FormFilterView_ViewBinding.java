/*
 * Connects FormFilterView's five view fields to the views with matching ids in a source view, and
 * unbind sets them back to null. Binding happens in the constructor; unbind may run only once.
 */
package group.cottrell.android.forms.presentation.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class FormFilterView_ViewBinding implements Unbinder {
  private FormFilterView target;

  @UiThread
  public FormFilterView_ViewBinding(FormFilterView target) {
    // The view acts as its own source, so the ids are looked up among its own descendants.
    this(target, target);
  }

  @UiThread
  public FormFilterView_ViewBinding(FormFilterView target, View source) {
    this.target = target;

    // Each lookup fails if no view with the id exists or it is not of the given type; the text
    // names the field in that failure message.
    target.allForms = Utils.findRequiredViewAsType(source, R.id.all_forms, "field 'allForms'", TextView.class);
    target.yourForms = Utils.findRequiredViewAsType(source, R.id.your_forms, "field 'yourForms'", TextView.class);
    target.draftForms = Utils.findRequiredViewAsType(source, R.id.draft_forms, "field 'draftForms'", TextView.class);
    target.submissionForms = Utils.findRequiredViewAsType(source, R.id.submission_forms, "field 'submissionForms'", TextView.class);
    target.formFilterView = Utils.findRequiredViewAsType(source, R.id.form_filter_view, "field 'formFilterView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FormFilterView target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.allForms = null;
    target.yourForms = null;
    target.draftForms = null;
    target.submissionForms = null;
    target.formFilterView = null;
  }
}
