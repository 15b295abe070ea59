/*
 * Drives an image question: the user fills the answer from the camera or the gallery, sees a
 * thumbnail preview, opens it full screen, or clears it after confirmation. createView inflates
 * the layout, binds the view fields, registers for activity lifecycle events and calls
 * updateUIVisibility. That method sets camera and gallery availability in an ImageQuestionModel
 * from device support, the question's cameraOnly flag and the read-only state. A capture starts a
 * tracked activity whose result listener hands the file or Uri to the ImageAnswer on a thread
 * pool. The ImageAnswerListener callbacks show and dismiss a progress dialog, and answerChanged
 * rebuilds the UI.
 */
package group.cottrell.android.forms.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.ImageAnswer;
import group.cottrell.android.forms.data.answers.ImageAnswerListener;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.ImageViewActivity;
import group.cottrell.android.forms.presentation.listeners.ActivityLifecycleListener;
import group.cottrell.android.forms.presentation.listeners.FormActivityListener;
import group.cottrell.android.forms.presentation.util.PermissionsRequest;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.ImageQuestionModel;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class ImageQuestionController
        extends QuestionController
        implements ImageAnswerListener,
        ActivityLifecycleListener {

    /**
     * These view fields are filled by ImageQuestionController_ViewBinding when createView binds
     * the inflated layout, and are null again after unbind.
     */
    @BindView(R.id.image_answer_view)
    ImageView imageAnswerView;
    @BindView(R.id.loading_animation)
    ImageView loadingAnimation;
    @BindView(R.id.loading_animation_layout)
    RelativeLayout loadingAnimationLayout;
    @BindView(R.id.image_layout)
    LinearLayout imageLayout;
    @BindView(R.id.image_name)
    TextView imageName;
    @BindView(R.id.image_info)
    TextView imageInfo;
    @BindView(R.id.image_answer_preview)
    RelativeLayout imageAnswerPreview;

    @BindView(R.id.camera_capture_icon)
    ImageView cameraCaptureIcon;
    @BindView(R.id.camera_capture_layout)
    RelativeLayout cameraCaptureLayout;
    @BindView(R.id.camera_icon_layout)
    LinearLayout cameraIconLayout;
    @BindView(R.id.gallery_capture_icon)
    ImageView galleryCaptureIcon;
    @BindView(R.id.gallery_capture_layout)
    RelativeLayout galleryCaptureLayout;
    @BindView(R.id.gallery_icon_layout)
    LinearLayout galleryIconLayout;
    @BindView(R.id.camera_text)
    TextView cameraText;
    @BindView(R.id.gallery_text)
    TextView galleryText;

    /**
     * The ProgressDialog to show during image capture.
     */
    private ProgressDialog progressDialog;

    /**
     * The answer being edited by this controller.
     */
    private ImageAnswer answer;

    /**
     * Records whether camera and gallery capture are offered. updateUIVisibility and
     * updateReadonly rewrite it; the click handlers and setCaptureUIState read it.
     */
    private ImageQuestionModel imageQuestionModel;
    /**
     * Absolute path of the camera output file. It is created once and reused for later camera
     * captures until the answer is cleared.
     */
    private String fileName;
    /**
     * Looked up in the hosting activity so snackbars can appear in its coordinator. It is null
     * when the activity has no view with that id.
     */
    private CoordinatorLayout coordinator;

    public ImageQuestionController(ImageAnswer answer) {
        super(answer);
        this.answer = answer;
        this.imageQuestionModel = new ImageQuestionModel();
    }

    @Override
    public ImageAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {

        Utils.assertTrue(activity != null);
        View answerView = View.inflate(activity, R.layout.material_image_answer_view, null);
        // updateUIVisibility reads the bound fields, so binding must happen before it runs.
        ButterKnife.bind(this, answerView);
        // Registering lets onDestroy and onPause dismiss any open progress dialog.
        activity.addActivityDestroyedListener(this);
        coordinator = (CoordinatorLayout) activity.findViewById(R.id.coordinator);
        View v = createView(activity, answerView);
        updateUIVisibility();
        return v;
    }

    /**
     * Rebuilds the whole capture and preview UI from the current state, and runs again on each
     * answer change. setOnClickListener replaces the previous handler, so repeated calls do not
     * stack click handlers.
     */
    public void updateUIVisibility() {

        imageQuestionModel.setHasCamera(ImageCapture.hasCamera(getContext()) && !readOnly);
        // The gallery is offered unless the question is camera-only or read-only.
        imageQuestionModel.setHasGallery(!answer.getQuestion().cameraOnly() && !readOnly);

        setupIcons();
        Theme.configureIconTextButtons(activity,cameraText,cameraCaptureLayout);
        Theme.configureIconTextButtons(activity,galleryText,galleryCaptureLayout);

        //Logic for state of preview layout
        setCaptureUIState();
        // With an answer, the preview is shown and its thumbnail is loaded on the calling thread.
        // Without one, the preview is removed from the layout with GONE.
        if (answer.hasAnswer()) {
            imageAnswerPreview.setVisibility(View.VISIBLE);
            loadImage();
            imageAnswerPreview.setOnClickListener(v -> showImage());
        } else {
            imageAnswerPreview.setVisibility(View.GONE);
        }

        //Logic for state of image capture UI
        cameraIconLayout.setOnClickListener(v -> {
            // An unavailable source explains itself with a snackbar. An available one asks for
            // runtime permissions and passes the capture method as the callback to run afterwards.
            if (!imageQuestionModel.hasCamera()) {
                BaseActivity.queueOnUiThread(() -> {
                    SnackBarFactory.createSnackbar(getContext(), coordinator,
                            R.string.image_controller_no_camera).show();
                });
            } else {
                PermissionsRequest.withCameraAndExternalStorageAccess(
                        activity,
                        activity.getString(
                                R.string.image_controller_camera_permissions_rationale),
                        this::getImageFromCamera);
            }
        });
        galleryIconLayout.setOnClickListener(v -> {
            if (!imageQuestionModel.hasGallery()) {
                BaseActivity.queueOnUiThread(() -> {
                    SnackBarFactory.createSnackbar(getContext(), coordinator,
                            R.string.image_controller_no_gallery).show();
                });
            } else {
                PermissionsRequest.withExternalStorageAccess(
                        activity,
                        activity.getString(
                                R.string.image_controller_gallery_permissions_rationale),
                        this::getImageFromGallery);
            }
        });
    }

    /**
     * Both icons are white, 25dp, drawn from the Community Material icon font.
     */
    private void setupIcons(){
        cameraCaptureIcon.setImageDrawable(new IconicsDrawable(getContext())
                .icon(CommunityMaterial.Icon.cmd_camera).color(Color.WHITE).sizeDp(25));
        galleryCaptureIcon.setImageDrawable(new IconicsDrawable(getContext())
                .icon(CommunityMaterial.Icon.cmd_image_area)
                .color(Color.WHITE).sizeDp(25));
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        if (view != null) {
                            updateUIVisibility();
                        }
                    }
                });
    }

    /**
     * Availability depends on the read-only flag, so it is recomputed and the buttons restyled.
     * The preview and click handlers are left as they were.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);

        imageQuestionModel.setHasCamera(ImageCapture.hasCamera(getContext()) && !readonly);
        imageQuestionModel.setHasGallery(!answer.getQuestion().cameraOnly() && !readonly);
        setCaptureUIState();
    }

    /**
     * A source that is unavailable has its button styled as read-only.
     */
    private void setCaptureUIState() {
        setReadOnlyIconUI(cameraText, cameraCaptureLayout, !imageQuestionModel.hasCamera());
        setReadOnlyIconUI(galleryText, galleryCaptureLayout, !imageQuestionModel.hasGallery());
    }

    /**
     * Get an image using the camera to store it for an answer.
     */
    private void getImageFromCamera() {

        // The prefix is the answer title with every character outside ASCII letters and digits
        // replaced by an underscore. For example, "Site photo #2" gives "Site_photo__2".
        if (TextUtils.isEmpty(fileName)) {
            String prefix = answer.getTitle().replaceAll("[^a-zA-Z0-9]", "_");
            File file = ImageCapture.createImageFile(prefix, getContext());
            // If no file can be created, the capture is dropped without feedback and fileName
            // stays empty, so the next tap tries again.
            if (file == null) {
                return;
            }
            fileName = file.getAbsolutePath();
        }
        Intent intent = ImageCapture.intentForImageFromCamera(fileName, getContext());
        if (intent != null) {

            // Runs when the camera activity returns. It reads fileName at that moment, so the
            // field must still hold the path.
            FormActivityListener listener = (resultCode, data, context, formAnswer) -> {
                if (resultCode == Activity.RESULT_OK) {
                    File file = new File(fileName);
                    // A missing or zero-length file is treated as the camera app not having
                    // written the image, and is only logged locally.
                    if (file.exists() && file.length() != 0) {
                        // The file is announced to the gallery first. The answer then copies it on
                        // a pool thread, off the UI thread.
                        Utils.galleryUpdate(file, activity);
                        FormsApplication.runInThreadPool(
                                () -> ((ImageAnswer) formAnswer)
                                .setAnswerFromCamera(context, file));
                    } else {
                        FormsLog.logErrorLocally(
                                "ImageQuestionController",
                                "getImageFromCamera",
                                "camera did not fill cached image");
                    }
                }
            };
            // Without an activity, the intent is dropped and nothing is started.
            if (activity != null) {
                activity.startAndTrackActivity(intent, listener, answer);
            }
        }
    }

    /**
     * For each source, Started shows a progress dialog with its own text, Succeeded hides it, and
     * Failed hides it and reports a storage access failure.
     */
    @Override
    public void imageFromCameraStarted() {
        showProgressDialog(R.string.image_question_camera_progress);
    }

    @Override
    public void imageFromCameraSucceeded() {
        hideProgressDialog();
    }

    @Override
    public void imageFromCameraFailed() {
        hideProgressDialog();
        ImageCapture.showStorageAccessFailed(getContext());
    }

    /**
     * Get an image using another app to store it for an answer.
     */
    private void getImageFromGallery() {
        Intent i = ImageCapture.intentForImageFromGallery();
        if (i != null) {
            FormActivityListener listener = (resultCode, data, context, formAnswer) -> {
                // A selection needs both RESULT_OK and a result Intent carrying a Uri; otherwise
                // it is ignored without feedback.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        FormsApplication.runInThreadPool(
                                () -> ((ImageAnswer) formAnswer)
                                .setAnswerFromGallery(context, selectedImage));
                    }
                }
            };
            activity.startAndTrackActivity(i, listener, answer);
        }
    }

    @Override
    public void imageFromGalleryStarted() {
        showProgressDialog(R.string.image_question_gallery_progress);
    }

    @Override
    public void imageFromGallerySucceeded() {
        hideProgressDialog();
    }

    @Override
    public void imageFromGalleryFailed() {
        hideProgressDialog();
        ImageCapture.showStorageAccessFailed(activity);
    }

    /**
     * Opens ImageViewActivity with the answer's path under a fully qualified extra key. It does
     * nothing without an activity or an answer.
     */
    private void showImage() {
        if (activity != null) {
            if (!answer.hasAnswer()) {
                return;
            }
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("group.cottrell.android.forms.presentation.activities.ImageViewActivity.answerPath",
                    answer.getPath());
            activity.startActivity(intent);
        }
    }

    /**
     * Display the progress dialog with the given text content.
     */
    private void showProgressDialog(int textId) {
        // Hiding the previous dialog first means a second show does not leave an older dialog open
        // with no reference to it.
        if (progressDialog != null) {
            hideProgressDialog();
        }
        BaseActivity.queueOnUiThread(
                () -> {
                    // A finishing activity gets no dialog, so no window is attached to an activity
                    // that is going away.
                    if (activity != null && !activity.isFinishing()) {
                        progressDialog =
                                BaseActivity.showProgressDialog(
                                        activity, null, activity.getText(textId), true);
                    }
                });
    }

    private void hideProgressDialog() {
        BaseActivity.queueOnUiThread(
                () -> {
                    // The tag strings go to the shared dismiss helper. Clearing the reference lets
                    // the next show start fresh.
                    BaseActivity.dismissDialog(progressDialog, "ImageQuestionController", "hideProgressDialog");
                    progressDialog = null;
                });
    }

    /**
     * Copies the answer's image into a temporary file, decodes a bitmap resized for a 100dp by
     * 100dp preview, and posts it to the image view on the UI thread. A null bitmap shows a
     * failure toast instead.
     */
    private void loadImage() {
        File cacheFile = ImageCapture.createTempImageFile(getContext());
        // With no temp file, the user is told storage failed, and a NullPointerException is
        // recorded for crash reporting without being thrown.
        if (cacheFile == null) {
            ImageCapture.showStorageAccessFailed(getContext());
            FormsApplication.logCrashlyticsException(
                    new NullPointerException("cache file is null."));
        } else {
            try {
                cacheFile.createNewFile();
                // The temp file is deleted once the load ends, with removal at VM exit as a
                // fallback.
                cacheFile.deleteOnExit();

                answer.copyAnswer(cacheFile);
                Bitmap bitmap =
                        ImageCapture.getResizedBitmap(
                                cacheFile.getAbsolutePath(),
                                Utils.dpToPx(100, getContext()),
                                Utils.dpToPx(100, getContext()));

                BaseActivity.queueOnUiThread(
                        () -> {
                            if (bitmap != null) {
                                imageAnswerView.setImageBitmap(bitmap);
                            } else {
                                Toast.makeText(
                                        getContext(),
                                        R.string.image_controller_failure,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

            } catch (IOException e) {
                // An IO failure is logged, and the controller is destroyed on the UI thread.
                FormsLog.logError(activity, this.getClass().getName(), "loadImage", e);
                BaseActivity.queueOnUiThread(this::destroy);
            } finally {
                // Runs on success and failure alike, so the copied image does not remain in the
                // cache.
                cacheFile.delete();
            }
        }
    }

    @Override
    public void onClearClicked() {
        clearImageSelection();
    }

    /**
     * Without an activity, the answer is cleared at once. Otherwise a confirmation dialog clears
     * it only on the positive button, and the negative button just closes the dialog. fileName is
     * reset together with the answer, so the next camera capture creates a new file.
     */
    private void clearImageSelection() {
        if (activity == null) {
            answer.clearAnswer();
            fileName = null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.image_controller_remove_image);
            builder.setMessage(
                    R.string.image_controller_remove_description);
            builder.setPositiveButton(
                    R.string.image_controller_remove_positive,
                    (dialog, which) -> {
                        answer.clearAnswer();
                        fileName = null;
                    });
            builder.setNegativeButton(R.string.image_controller_remove_negative, (dialog, which) -> { });
            builder.show();
        }
    }

    /**
     * Both lifecycle events dismiss the progress dialog so it is not left over a paused or
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        hideProgressDialog();
    }

    @Override
    public void onPause() {
        hideProgressDialog();
    }

    /**
     * Uses the application context rather than the activity for resources, toasts and capture
     * helpers.
     */
    private Context getContext() {
        return FormsApplication.getAppContext();
    }
}
