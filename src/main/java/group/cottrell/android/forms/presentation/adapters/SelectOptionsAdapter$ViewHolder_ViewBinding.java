/*
 * Attaches the five views of a select list item to a SelectOptionsAdapter.ViewHolder and detaches
 * them again. The constructor finds each view by id under the item's root and assigns it to the
 * holder; unbind nulls every field and throws if the binding was already cleared.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class SelectOptionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectOptionsAdapter.ViewHolder target;

  @UiThread
  public SelectOptionsAdapter$ViewHolder_ViewBinding(SelectOptionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The checked and unchecked states each have their own layout and label, so both pairs must be
    // present in the item layout.
    target.uncheckedSelectLabel = Utils.findRequiredViewAsType(source, R.id.unchecked_select_label, "field 'uncheckedSelectLabel'", TextView.class);
    target.unchecked = Utils.findRequiredViewAsType(source, R.id.unchecked, "field 'unchecked'", RelativeLayout.class);
    target.checkedSelectLabel = Utils.findRequiredViewAsType(source, R.id.checked_select_label, "field 'checkedSelectLabel'", TextView.class);
    target.checked = Utils.findRequiredViewAsType(source, R.id.checked, "field 'checked'", RelativeLayout.class);
    target.selectLayout = Utils.findRequiredViewAsType(source, R.id.select_layout, "field 'selectLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectOptionsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the null check above.
    this.target = null;

    target.uncheckedSelectLabel = null;
    target.unchecked = null;
    target.checkedSelectLabel = null;
    target.checked = null;
    target.selectLayout = null;
  }
}
