/*
 * Connects SubFormsFragment's annotated fields and its close-button click to views in the inflated
 * layout, and later undoes both. The constructor looks up each required view by id and expected
 * type, assigns it to the matching target field, and attaches a click listener that calls
 * closeForm. unbind clears every field and the listener, and may succeed only once.
 */
package group.cottrell.android.forms.presentation.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.FormScrollView;

public class SubFormsFragment_ViewBinding implements Unbinder {
  private SubFormsFragment target;

  /**
   * Holds the close button so unbind can detach its click listener.
   */
  private View view2131231141;

  @UiThread
  public SubFormsFragment_ViewBinding(final SubFormsFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails if the view is missing or of another type; the description string names
    // the field in that failure.
    target.topOfRepeatMarkerView = Utils.findRequiredViewAsType(source, R.id.TopOfRepeatMarkerView, "field 'topOfRepeatMarkerView'", RelativeLayout.class);
    target.repeatQuestionsView = Utils.findRequiredViewAsType(source, R.id.RepeatQuestionsView, "field 'repeatQuestionsView'", LinearLayout.class);
    target.repeatQuestionsScrollView = Utils.findRequiredViewAsType(source, R.id.RepeatQuestionsScrollView, "field 'repeatQuestionsScrollView'", FormScrollView.class);
    target.repeatQuestionsContainerView = Utils.findRequiredViewAsType(source, R.id.RepeatQuestionsContainerView, "field 'repeatQuestionsContainerView'", RelativeLayout.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.fragmentLayout = Utils.findRequiredViewAsType(source, R.id.fragment_layout, "field 'fragmentLayout'", FrameLayout.class);
    target.footerLogo = Utils.findRequiredViewAsType(source, R.id.footer_logo, "field 'footerLogo'", ImageView.class);

    view = Utils.findRequiredView(source, R.id.sub_forms_close_button, "method 'closeForm'");
    view2131231141 = view;
    // The debouncing listener drops rapid repeat clicks, so one tap calls closeForm once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeForm();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SubFormsFragment target = this.target;
    // target is nulled before fields are cleared, so a second unbind throws instead of touching
    // the fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topOfRepeatMarkerView = null;
    target.repeatQuestionsView = null;
    target.repeatQuestionsScrollView = null;
    target.repeatQuestionsContainerView = null;
    target.cardView = null;
    target.fragmentLayout = null;
    target.footerLogo = null;

    view2131231141.setOnClickListener(null);
    view2131231141 = null;
  }
}
