/*
 * In onCreateView it inflates the layout, binds the three option rows with ButterKnife and wires
 * their clicks; onDestroyView releases the binding. With no arguments or no "data" parcelable,
 * camera and gallery keep the visibility the layout gives them. Each option calls dismiss before
 * the listener, and with no listener set, camera and gallery act just like cancel.
 */
package group.cottrell.android.forms.presentation.views;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.listeners.ImageOptionListener;
import group.cottrell.android.forms.presentation.viewmodels.ImageQuestionModel;

/**
 * Bottom sheet that lets the user take an image with the camera or pick one from the gallery.
 * The "data" argument (ImageQuestionModel) says which sources are offered; the choice goes to the
 * listener after the sheet closes. Cancel only closes it.
 */
public class ImageSourcePicker extends BottomSheetDialogFragment {

  @BindView(R.id.camera)
  RelativeLayout camera;

  @BindView(R.id.gallery)
  RelativeLayout gallery;

  @BindView(R.id.cancel)
  RelativeLayout cancel;

  /**
   * A plain field set by the caller, so a sheet the system recreates has no listener until it is
   * set again.
   */
  private ImageOptionListener listener;
  private Unbinder unbinder;

  /**
   * Public no-argument constructor, needed when the fragment framework recreates the sheet.
   */
  public ImageSourcePicker() {
  }

  public void setListener(ImageOptionListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.image_source_picker, container, false);
    unbinder = ButterKnife.bind(this, view);

    // The cast requires that whatever is stored under "data" is an ImageQuestionModel.
    ImageQuestionModel model = getArguments() == null ? null
        : (ImageQuestionModel) getArguments().getParcelable("data");
    if (model != null) {
      camera.setVisibility(model.hasCamera() ? View.VISIBLE : View.GONE);
      gallery.setVisibility(model.hasGallery() ? View.VISIBLE : View.GONE);
    }

    camera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          listener.cameraButtonClicked();
        }
      }
    });
    gallery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          listener.galleryButtonClicked();
        }
      }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The null check and reset make a second call harmless; the bound rows must not be used after
    // unbinding.
    if (unbinder != null) {
      unbinder.unbind();
      unbinder = null;
    }
  }
}
