/*
 * Binds the camera, gallery and cancel layouts of an ImageSourcePicker from a source view and
 * clears them again on unbind; the constructor fails if any of the three ids is missing from the
 * source hierarchy.
 */
package group.cottrell.android.forms.presentation.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class ImageSourcePicker_ViewBinding implements Unbinder {
  private ImageSourcePicker target;

  @UiThread
  public ImageSourcePicker_ViewBinding(ImageSourcePicker target, View source) {
    this.target = target;

    target.camera = Utils.findRequiredViewAsType(source, R.id.camera, "field 'camera'", RelativeLayout.class);
    target.gallery = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'gallery'", RelativeLayout.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageSourcePicker target = this.target;
    // Unbinding works once: the target reference is cleared first, so a second call throws instead
    // of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.camera = null;
    target.gallery = null;
    target.cancel = null;
  }
}
