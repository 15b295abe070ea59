/*
 * Connects SuperSelectView's package-private view fields to the children found by id under a
 * source view, and clears them again on unbind. The two-argument constructor does the lookups, and
 * unbind may be called only once, because a second call throws.
 */
package group.cottrell.android.forms.presentation.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class SuperSelectView_ViewBinding implements Unbinder {
    private SuperSelectView target;

    @UiThread
    public SuperSelectView_ViewBinding(SuperSelectView target) {
        // The view is both the target and the tree to search, since its layout was inflated into
        // itself.
        this(target, target);
    }

    @UiThread
    public SuperSelectView_ViewBinding(SuperSelectView target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if the id is missing, and the typed
        // calls also throw if the view is not of the given class.
        target.hint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hint'", TextView.class);
        target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.underbar = Utils.findRequiredView(source, R.id.underbar, "field 'underbar'");
        target.errorText = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'errorText'", TextView.class);
        target.clear = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clear'", LinearLayout.class);
        target.clickableLayout = Utils.findRequiredViewAsType(source, R.id.select_clickable_layout, "field 'clickableLayout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SuperSelectView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.hint = null;
        target.input = null;
        target.description = null;
        target.underbar = null;
        target.errorText = null;
        target.clear = null;
        target.clickableLayout = null;
    }
}
