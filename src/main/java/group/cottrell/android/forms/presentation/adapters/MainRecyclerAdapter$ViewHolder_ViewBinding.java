/*
 * Connects each view field of a MainRecyclerAdapter row holder to its view in the inflated row.
 * The constructor looks up every required view by id under the row root and writes it into the
 * holder. unbind later clears those same fields and drops the holder reference. The constructor
 * must run before any field is read, and unbind may run only once.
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

public class MainRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder being filled; it stays non-null from construction until unbind, which uses null to
     * detect a repeated call.
     */
    private MainRecyclerAdapter.ViewHolder target;

    @UiThread
    public MainRecyclerAdapter$ViewHolder_ViewBinding(MainRecyclerAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup searches under source for the id and casts the view to the given class. The
        // quoted text names the field in the error raised when the view is absent or of another
        // class, so a layout missing any of these ids fails at bind time.
        target.retrySwipeAction = Utils.findRequiredViewAsType(source, R.id.retry_swipe_action, "field 'retrySwipeAction'", RelativeLayout.class);
        target.deleteDraftAction = Utils.findRequiredViewAsType(source, R.id.delete_draft_swipe_action, "field 'deleteDraftAction'", RelativeLayout.class);
        target.submitDraftAction = Utils.findRequiredViewAsType(source, R.id.submit_draft_swipe_action, "field 'submitDraftAction'", RelativeLayout.class);
        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
        target.sectionHeader = Utils.findRequiredViewAsType(source, R.id.section_header, "field 'sectionHeader'", TextView.class);
        target.sectionHeaderLayout = Utils.findRequiredViewAsType(source, R.id.section_header_layout, "field 'sectionHeaderLayout'", RelativeLayout.class);
        target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
        // The progress bar field is a plain View, so it is looked up without a cast.
        target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
        target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
        target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
        target.miniForm = Utils.findRequiredViewAsType(source, R.id.mini_form, "field 'miniForm'", ImageView.class);
        target.statusImgLayout = Utils.findRequiredViewAsType(source, R.id.status_icon_layout, "field 'statusImgLayout'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainRecyclerAdapter.ViewHolder target = this.target;
        // A second call finds target already null and fails here instead of silently succeeding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that no reference to the holder remains after this call.
        this.target = null;

        // Releases each row view from the holder; any later read of these fields by the adapter
        // gets null.
        target.retrySwipeAction = null;
        target.deleteDraftAction = null;
        target.submitDraftAction = null;
        target.swipeLayout = null;
        target.sectionHeader = null;
        target.sectionHeaderLayout = null;
        target.progressBarContainer = null;
        target.progressBar = null;
        target.statusImg = null;
        target.title = null;
        target.description = null;
        target.status = null;
        target.formItemLayout = null;
        target.miniForm = null;
        target.statusImgLayout = null;
    }
}
