/*
 * Fills the eleven view fields of SketchQuestionController from an inflated sketch layout, looked
 * up by id and type. unbind nulls them again, so the controller stops holding those views.
 */
package group.cottrell.android.forms.controllers;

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

public class SketchQuestionController_ViewBinding implements Unbinder {
  private SketchQuestionController target;

  @UiThread
  public SketchQuestionController_ViewBinding(SketchQuestionController target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if its id is missing or the view has another
    // class. All eleven are required, including fields that the controller's own methods never
    // use, such as imageName and loadingAnimation.
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.imageOption = Utils.findRequiredViewAsType(source, R.id.image_option, "field 'imageOption'", LinearLayout.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.imageName = Utils.findRequiredViewAsType(source, R.id.image_name, "field 'imageName'", TextView.class);
    target.imageInfo = Utils.findRequiredViewAsType(source, R.id.image_info, "field 'imageInfo'", TextView.class);
    target.imagePreview = Utils.findRequiredViewAsType(source, R.id.image_preview, "field 'imagePreview'", RelativeLayout.class);
    target.loadingAnimation = Utils.findRequiredViewAsType(source, R.id.loading_animation, "field 'loadingAnimation'", ImageView.class);
    target.loadingAnimationLayout = Utils.findRequiredViewAsType(source, R.id.loading_animation_layout, "field 'loadingAnimationLayout'", RelativeLayout.class);
    target.imageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'imageLayout'", LinearLayout.class);
    target.sketchIcon = Utils.findRequiredViewAsType(source, R.id.sketch_icon, "field 'sketchIcon'", ImageView.class);
    target.sketchIconLayout = Utils.findRequiredViewAsType(source, R.id.sketch_icon_layout, "field 'sketchIconLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SketchQuestionController target = this.target;
    // target is nulled on the first call, so calling unbind twice throws here instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once cleared, updateUIVisibility and the imageOption branch of updateReadonly in the
    // controller skip their work, because both test these fields for null.
    target.description = null;
    target.imageOption = null;
    target.image = null;
    target.imageName = null;
    target.imageInfo = null;
    target.imagePreview = null;
    target.loadingAnimation = null;
    target.loadingAnimationLayout = null;
    target.imageLayout = null;
    target.sketchIcon = null;
    target.sketchIconLayout = null;
  }
}
