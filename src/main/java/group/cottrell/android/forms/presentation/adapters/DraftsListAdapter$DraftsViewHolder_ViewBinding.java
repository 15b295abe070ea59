/*
 * Generated view binding for a drafts row holder: the constructor assigns each view field of the
 * holder from the row's view tree, and unbind clears them again. It writes the holder's fields
 * directly, so those fields must stay non-private and their names and ids must match the holder's
 * annotations. Unbind may be called only once per binding.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.swipe.SwipeLayout;

import group.cottrell.android.forms.R;

public class DraftsListAdapter$DraftsViewHolder_ViewBinding implements Unbinder {
  private DraftsListAdapter.DraftsViewHolder target;

  @UiThread
  public DraftsListAdapter$DraftsViewHolder_ViewBinding(DraftsListAdapter.DraftsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup finds a view by id in the source tree and casts it to the field's type; the
    // quoted text names the field for the error raised when a required view is missing.
    target.deleteDraftSwipeAction = Utils.findRequiredViewAsType(source, R.id.delete_draft_swipe_action, "field 'deleteDraftSwipeAction'", RelativeLayout.class);
    target.submitDraftSwipeAction = Utils.findRequiredViewAsType(source, R.id.submit_draft_swipe_action, "field 'submitDraftSwipeAction'", RelativeLayout.class);
    // The progress bar is looked up without a type check because the holder field is a plain View.
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.miniForm = Utils.findRequiredViewAsType(source, R.id.mini_form, "field 'miniForm'", ImageView.class);
    target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DraftsListAdapter.DraftsViewHolder target = this.target;
    // Clearing the target before nulling fields makes a second unbind fail instead of silently
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field drops the holder's references to the row's views.
    target.deleteDraftSwipeAction = null;
    target.submitDraftSwipeAction = null;
    target.progressBar = null;
    target.miniForm = null;
    target.statusImg = null;
    target.title = null;
    target.description = null;
    target.status = null;
    target.formItemLayout = null;
    target.swipeLayout = null;
    target.progressBarContainer = null;
  }
}
