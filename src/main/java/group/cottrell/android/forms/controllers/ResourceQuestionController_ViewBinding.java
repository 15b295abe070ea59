/*
 * Looks up each required view by its id in the source view, casts it to the field's type and
 * stores it in the controller's field; unbind later clears those fields and drops the controller.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

/**
 * Binds the paper clip icon and file name of ResourceQuestionController from its
 * answer view.
 */
public class ResourceQuestionController_ViewBinding implements Unbinder {
  private ResourceQuestionController target;

  @UiThread
  public ResourceQuestionController_ViewBinding(ResourceQuestionController target, View source) {
    this.target = target;

    // Throws when the id is missing or its view is of another class, naming the field in the
    // message.
    target.paperClip = Utils.findRequiredViewAsType(source, R.id.paper_clip, "field 'paperClip'", ImageView.class);
    target.fileName = Utils.findRequiredViewAsType(source, R.id.file_name, "field 'fileName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResourceQuestionController target = this.target;
    // Unbind may run only once: the first call nulls target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.paperClip = null;
    target.fileName = null;
  }
}
