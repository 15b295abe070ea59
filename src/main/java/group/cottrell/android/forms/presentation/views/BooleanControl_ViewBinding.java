/*
 * Butter Knife binding for BooleanControl. The constructor looks up each of the six child views by
 * id under the source view and assigns it to the control's field, failing when a required view is
 * missing or has the wrong type. unbind nulls those same fields, and it can succeed only once.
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

public class BooleanControl_ViewBinding implements Unbinder {
    private BooleanControl target;

    @UiThread
    public BooleanControl_ViewBinding(BooleanControl target) {
        // Uses the control itself as the search root, which fits because its layout is inflated
        // directly into it.
        this(target, target);
    }

    @UiThread
    public BooleanControl_ViewBinding(BooleanControl target, View source) {
        this.target = target;
        target.booleanYesText = Utils.findRequiredViewAsType(source, R.id.boolean_yes_text, "field 'booleanYesText'", TextView.class);
        target.booleanYesCircle = Utils.findRequiredView(source, R.id.boolean_yes_circle, "field 'booleanYesCircle'");
        target.booleanYesLayout = Utils.findRequiredViewAsType(source, R.id.boolean_yes_layout, "field 'booleanYesLayout'", RelativeLayout.class);
        target.booleanNoText = Utils.findRequiredViewAsType(source, R.id.boolean_no_text, "field 'booleanNoText'", TextView.class);
        target.booleanNoCircle = Utils.findRequiredView(source, R.id.boolean_no_circle, "field 'booleanNoCircle'");
        target.booleanNoLayout = Utils.findRequiredViewAsType(source, R.id.boolean_no_layout, "field 'booleanNoLayout'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BooleanControl target = this.target;
        // A second unbind throws, because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.booleanYesText = null;
        target.booleanYesCircle = null;
        target.booleanYesLayout = null;
        target.booleanNoText = null;
        target.booleanNoCircle = null;
        target.booleanNoLayout = null;
    }
}
