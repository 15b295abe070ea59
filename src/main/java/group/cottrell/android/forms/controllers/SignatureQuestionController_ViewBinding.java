/*
 * Fills the seven view fields of SignatureQuestionController from an inflated signature layout,
 * looked up by id and type. unbind nulls them all again, so the controller stops referring to
 * those views.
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

public class SignatureQuestionController_ViewBinding implements Unbinder {
  private SignatureQuestionController target;

  @UiThread
  public SignatureQuestionController_ViewBinding(SignatureQuestionController target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is missing from the layout or the
    // view has another class. All seven are required, so a layout lacking any of them cannot be
    // bound.
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.imageOption = Utils.findRequiredViewAsType(source, R.id.image_option, "field 'imageOption'", LinearLayout.class);
    target.signature = Utils.findRequiredViewAsType(source, R.id.signature, "field 'signature'", ImageView.class);
    target.signatureLayout = Utils.findRequiredViewAsType(source, R.id.signature_layout, "field 'signatureLayout'", LinearLayout.class);
    target.signaturePreview = Utils.findRequiredViewAsType(source, R.id.signature_preview, "field 'signaturePreview'", RelativeLayout.class);
    target.signatureIcon = Utils.findRequiredViewAsType(source, R.id.signature_icon, "field 'signatureIcon'", ImageView.class);
    target.signatureIconLayout = Utils.findRequiredViewAsType(source, R.id.signature_icon_layout, "field 'signatureIconLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureQuestionController target = this.target;
    // target is nulled just below, so a second unbind call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once cleared, the controller's updateUIVisibility does nothing, since it checks imageOption
    // and signaturePreview for null first.
    target.description = null;
    target.imageOption = null;
    target.signature = null;
    target.signatureLayout = null;
    target.signaturePreview = null;
    target.signatureIcon = null;
    target.signatureIconLayout = null;
  }
}
