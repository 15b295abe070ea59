/*
 * Connects SketchCaptureActivity to its layout: it finds each bound view by id, stores it in the
 * matching activity field, and routes taps on done, clear and camera to startSavingAnswer,
 * clearCanvas and selectImage. unbind reverses all of this and may run only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class SketchCaptureActivity_ViewBinding implements Unbinder {
  private SketchCaptureActivity target;

  private View doneView;
  private View clearView;
  private View cameraView;

  @UiThread
  public SketchCaptureActivity_ViewBinding(SketchCaptureActivity target) {
    // Searches from the window's decor view, so any view in the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SketchCaptureActivity_ViewBinding(final SketchCaptureActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the message names the field and method that
    // needed it.
    view = Utils.findRequiredView(source, R.id.done, "field 'done' and method 'startSavingAnswer'");
    target.done = Utils.castView(view, R.id.done, "field 'done'", RelativeLayout.class);
    doneView = view;
    // DebouncingOnClickListener ignores further taps that come in right after the first, so a
    // quick double tap on Done starts one save.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startSavingAnswer();
      }
    });
    target.colorsMenuLayout = Utils.findRequiredViewAsType(source, R.id.colors, "field 'colorsMenuLayout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.clear, "field 'clear' and method 'clearCanvas'");
    target.clear = Utils.castView(view, R.id.clear, "field 'clear'", RelativeLayout.class);
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearCanvas();
      }
    });
    target.colorButton = Utils.findRequiredViewAsType(source, R.id.color_button, "field 'colorButton'", RelativeLayout.class);
    target.colorLayout = Utils.findRequiredViewAsType(source, R.id.color_layout, "field 'colorLayout'", RelativeLayout.class);
    target.toolsIcon = Utils.findRequiredViewAsType(source, R.id.tools, "field 'toolsIcon'", FloatingActionButton.class);
    target.toolsLayout = Utils.findRequiredViewAsType(source, R.id.tools_layout, "field 'toolsLayout'", RelativeLayout.class);
    target.toolsMenuLayout = Utils.findRequiredViewAsType(source, R.id.toolsMenuLayout, "field 'toolsMenuLayout'", RelativeLayout.class);
    // The camera view gets only a click handler; the activity keeps no field for it.
    view = Utils.findRequiredView(source, R.id.camera, "method 'selectImage'");
    cameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectImage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SketchCaptureActivity target = this.target;
    // A second unbind fails here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.done = null;
    target.colorsMenuLayout = null;
    target.toolbar = null;
    target.clear = null;
    target.colorButton = null;
    target.colorLayout = null;
    target.toolsIcon = null;
    target.toolsLayout = null;
    target.toolsMenuLayout = null;

    // Listeners are removed because each one refers to the activity through target.
    doneView.setOnClickListener(null);
    doneView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    cameraView.setOnClickListener(null);
    cameraView = null;
  }
}
