/*
 * Wires the four views of an inline select row into an InlineSelectAdapter.InlineViewHolder and
 * later detaches them. The constructor looks up each view by id under the row's root view and
 * stores it on the holder; unbind clears the holder's fields and can succeed only once per
 * binding.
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

import group.cottrell.android.forms.R;

public class InlineSelectAdapter$InlineViewHolder_ViewBinding implements Unbinder {
  private InlineSelectAdapter.InlineViewHolder target;

  @UiThread
  public InlineSelectAdapter$InlineViewHolder_ViewBinding(InlineSelectAdapter.InlineViewHolder target,
      View source) {
    this.target = target;

    // Each lookup must find a view of the stated class under source, and the quoted field name
    // labels the failure message when it does not.
    target.selectIcon = Utils.findRequiredViewAsType(source, R.id.select_icon, "field 'selectIcon'", ImageView.class);
    target.option = Utils.findRequiredViewAsType(source, R.id.option, "field 'option'", TextView.class);
    target.inlineSelectRowLayout = Utils.findRequiredViewAsType(source, R.id.inline_select_row_layout, "field 'inlineSelectRowLayout'", RelativeLayout.class);
    target.selectIconLayout = Utils.findRequiredViewAsType(source, R.id.select_icon_layout, "field 'selectIconLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InlineSelectAdapter.InlineViewHolder target = this.target;
    // A second call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectIcon = null;
    target.option = null;
    target.inlineSelectRowLayout = null;
    target.selectIconLayout = null;
  }
}
