/*
 * Connects each view field of a submissions row holder to its view inside the inflated row, and
 * later clears those fields again. The constructor looks up every id under the given root view,
 * and ButterKnife's required lookups throw when an id is not found there. The unbind method nulls
 * the same fields and may run only once per binding, since the target is forgotten on the first
 * call.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.swipe.SwipeLayout;

import group.cottrell.android.forms.R;

public class SubmissionsListAdapter$SubmissionsViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can reach the holder's fields; it becomes null after unbind, which marks
   * this binding as already cleared.
   */
  private SubmissionsListAdapter.SubmissionsViewHolder target;

  @UiThread
  public SubmissionsListAdapter$SubmissionsViewHolder_ViewBinding(SubmissionsListAdapter.SubmissionsViewHolder target, View source) {
    this.target = target;

    target.deleteSubmissionSwipeAction = Utils.findRequiredViewAsType(source, R.id.delete_submission_swipe_action, "field 'deleteSubmissionSwipeAction'", RelativeLayout.class);
    target.retrySwipeAction = Utils.findRequiredViewAsType(source, R.id.retry_swipe_action, "field 'retrySwipeAction'", RelativeLayout.class);
    // Unlike the other fields, progressBar is bound as a plain View, so no type check or cast is
    // done for it.
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.miniForm = Utils.findRequiredViewAsType(source, R.id.mini_form, "field 'miniForm'", ImageView.class);
    target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
    target.statusImgLayout = Utils.findRequiredViewAsType(source, R.id.status_icon_layout, "field 'statusImgLayout'", RelativeLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    // Both progress bars are bound because the adapter shows only one of them, chosen by the
    // device's SDK level.
    target.materialProgress = Utils.findRequiredViewAsType(source, R.id.progress_app_compat, "field 'materialProgress'", ProgressBar.class);
  }

  /**
   * Subclasses that override unbind must call this version so these fields still get cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    SubmissionsListAdapter.SubmissionsViewHolder target = this.target;
    // A second unbind call throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any repeated call fails the check above.
    this.target = null;

    // Drops every view reference the holder took in the constructor.
    target.deleteSubmissionSwipeAction = null;
    target.retrySwipeAction = null;
    target.progressBar = null;
    target.miniForm = null;
    target.statusImg = null;
    target.title = null;
    target.description = null;
    target.status = null;
    target.formItemLayout = null;
    target.swipeLayout = null;
    target.progressBarContainer = null;
    target.statusImgLayout = null;
    target.progress = null;
    target.materialProgress = null;
  }
}
