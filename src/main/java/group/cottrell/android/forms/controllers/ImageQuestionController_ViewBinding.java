/*
 * Connects each view field of ImageQuestionController to the view with the matching id in an
 * inflated layout, and disconnects them again. The constructor looks up every id in source and
 * casts the view to the field's type. findRequiredViewAsType fails when a view is absent or of
 * another type, naming the field in its message. unbind nulls the same fields and may run only
 * once.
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

public class ImageQuestionController_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the bindings as released.
   */
  private ImageQuestionController target;

  @UiThread
  public ImageQuestionController_ViewBinding(ImageQuestionController target, View source) {
    this.target = target;

    // Each of the fifteen lookups matches one @BindView field. A new bound field in the controller
    // needs both a lookup here and a reset in unbind.
    target.imageAnswerView = Utils.findRequiredViewAsType(source, R.id.image_answer_view, "field 'imageAnswerView'", ImageView.class);
    target.loadingAnimation = Utils.findRequiredViewAsType(source, R.id.loading_animation, "field 'loadingAnimation'", ImageView.class);
    target.loadingAnimationLayout = Utils.findRequiredViewAsType(source, R.id.loading_animation_layout, "field 'loadingAnimationLayout'", RelativeLayout.class);
    target.imageLayout = Utils.findRequiredViewAsType(source, R.id.image_layout, "field 'imageLayout'", LinearLayout.class);
    target.imageName = Utils.findRequiredViewAsType(source, R.id.image_name, "field 'imageName'", TextView.class);
    target.imageInfo = Utils.findRequiredViewAsType(source, R.id.image_info, "field 'imageInfo'", TextView.class);
    target.imageAnswerPreview = Utils.findRequiredViewAsType(source, R.id.image_answer_preview, "field 'imageAnswerPreview'", RelativeLayout.class);
    target.cameraCaptureIcon = Utils.findRequiredViewAsType(source, R.id.camera_capture_icon, "field 'cameraCaptureIcon'", ImageView.class);
    target.cameraCaptureLayout = Utils.findRequiredViewAsType(source, R.id.camera_capture_layout, "field 'cameraCaptureLayout'", RelativeLayout.class);
    target.cameraIconLayout = Utils.findRequiredViewAsType(source, R.id.camera_icon_layout, "field 'cameraIconLayout'", LinearLayout.class);
    target.galleryCaptureIcon = Utils.findRequiredViewAsType(source, R.id.gallery_capture_icon, "field 'galleryCaptureIcon'", ImageView.class);
    target.galleryCaptureLayout = Utils.findRequiredViewAsType(source, R.id.gallery_capture_layout, "field 'galleryCaptureLayout'", RelativeLayout.class);
    target.galleryIconLayout = Utils.findRequiredViewAsType(source, R.id.gallery_icon_layout, "field 'galleryIconLayout'", LinearLayout.class);
    target.cameraText = Utils.findRequiredViewAsType(source, R.id.camera_text, "field 'cameraText'", TextView.class);
    target.galleryText = Utils.findRequiredViewAsType(source, R.id.gallery_text, "field 'galleryText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageQuestionController target = this.target;
    // A second unbind throws IllegalStateException rather than quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are reset, so this binding stops holding the
    // controller even while the resets run.
    this.target = null;

    // Nulling every field drops the controller's references to the layout's views while the
    // controller itself lives on.
    target.imageAnswerView = null;
    target.loadingAnimation = null;
    target.loadingAnimationLayout = null;
    target.imageLayout = null;
    target.imageName = null;
    target.imageInfo = null;
    target.imageAnswerPreview = null;
    target.cameraCaptureIcon = null;
    target.cameraCaptureLayout = null;
    target.cameraIconLayout = null;
    target.galleryCaptureIcon = null;
    target.galleryCaptureLayout = null;
    target.galleryIconLayout = null;
    target.cameraText = null;
    target.galleryText = null;
  }
}
