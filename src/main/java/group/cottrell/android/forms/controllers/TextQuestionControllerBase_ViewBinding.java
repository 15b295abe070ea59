/*
 * Binds the superEditText field of a TextQuestionControllerBase to its view and releases it again.
 * The constructor looks the view up by id and requires it to exist with that type. unbind nulls
 * the field and throws if it is called a second time.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.SuperEditText;

public class TextQuestionControllerBase_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the binding as already released.
     */
    private TextQuestionControllerBase target;

    @UiThread
    public TextQuestionControllerBase_ViewBinding(TextQuestionControllerBase target, View source) {
        this.target = target;

        target.superEditText = Utils.findRequiredViewAsType(source, R.id.super_edit_text, "field 'superEditText'", SuperEditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextQuestionControllerBase target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.superEditText = null;
    }
}
