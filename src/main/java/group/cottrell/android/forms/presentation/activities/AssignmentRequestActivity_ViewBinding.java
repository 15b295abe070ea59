/*
 * Connects the four annotated view fields of AssignmentRequestActivity to views found by id, and
 * clears them again. The one-argument constructor searches the activity window's decor view.
 * findRequiredViewAsType throws when a view is missing or has the wrong type.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class AssignmentRequestActivity_ViewBinding implements Unbinder {
    private AssignmentRequestActivity target;

    @UiThread
    public AssignmentRequestActivity_ViewBinding(AssignmentRequestActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AssignmentRequestActivity_ViewBinding(AssignmentRequestActivity target, View source) {
        this.target = target;

        target.operatorEditText = Utils.findRequiredViewAsType(source, R.id.name, "field 'operatorEditText'", EditText.class);
        target.orgKeyEditText = Utils.findRequiredViewAsType(source, R.id.organization_id, "field 'orgKeyEditText'", EditText.class);
        target.submitButton = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submitButton'", Button.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AssignmentRequestActivity target = this.target;
        // The target is nulled before the fields are cleared, so a second unbind throws instead of
        // clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.operatorEditText = null;
        target.orgKeyEditText = null;
        target.submitButton = null;
        target.toolbar = null;
    }
}
