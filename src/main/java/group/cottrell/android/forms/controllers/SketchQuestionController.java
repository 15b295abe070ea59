/*
 * Shows a sketch question as either a capture option, which opens SketchCaptureActivity, or a
 * preview, which opens ImageViewActivity; both receive only the answer path. updateUIVisibility
 * picks one from answer.hasAnswer and attaches the matching click listener each time it runs.
 * answerChanged queues that refresh onto the UI thread. A stored sketch is copied to a temp file,
 * decoded and posted to the ImageView by loadImage. Clearing asks the user to confirm whenever an
 * activity is available.
 */
package group.cottrell.android.forms.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.SketchAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.ImageViewActivity;
import group.cottrell.android.forms.presentation.activities.SketchCaptureActivity;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SketchQuestionController extends QuestionController {
    private SketchAnswer answer;

    @BindView(R.id.description) TextView description;
    @BindView(R.id.image_option) LinearLayout imageOption;
    @BindView(R.id.image) ImageView image;
    @BindView(R.id.image_name) TextView imageName;
    @BindView(R.id.image_info) TextView imageInfo;
    @BindView(R.id.image_preview) RelativeLayout imagePreview;
    @BindView(R.id.loading_animation) ImageView loadingAnimation;
    @BindView(R.id.loading_animation_layout) RelativeLayout loadingAnimationLayout;
    @BindView(R.id.image_layout) LinearLayout imageLayout;
    @BindView(R.id.sketch_icon) ImageView sketchIcon;
    @BindView(R.id.sketch_icon_layout) RelativeLayout sketchIconLayout;

    public SketchQuestionController(SketchAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public SketchAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.material_sketch_answer_view, null);
        ButterKnife.bind(this, answerView);

        Theme.configureIconTextButtons(activity, description, sketchIconLayout);

        // Runs right after building, so a stored sketch shows at once and the visible view gets
        // its click listener; no other method attaches those listeners.
        View v = createView(activity, answerView);
        updateUIVisibility();
        return v;
    }

    public void updateUIVisibility() {
        // Does nothing until both views are bound.
        if (imagePreview != null && imageOption != null) {
            if (answer.hasAnswer()) {
                imagePreview.setVisibility(View.VISIBLE);
                imageOption.setVisibility(View.GONE);
                loadImage();
                // The listener is set again on every refresh, replacing the previous one on that
                // view.
                imagePreview.setOnClickListener( (v) -> viewSketch());
            } else {
                // The clear button is hidden when there is no answer; the answered branch does not
                // show it again.
                setIsClearButtonVisible(false);
                imagePreview.setVisibility(View.GONE);
                imageOption.setVisibility(View.VISIBLE);
                imageOption.setOnClickListener((v -> captureSketch()));
            }
        }
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(() -> {
            // The refresh is skipped while the view field is null.
            if (view != null) {
                updateUIVisibility();
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        // The null check lets this run before any view is bound.
        if (imageOption != null) {
            imageOption.setEnabled(!readonly);
        }
        setReadOnlyIconUI(description, sketchIconLayout, readonly);
    }

    private void captureSketch() {
        Intent intent = new Intent(activity, SketchCaptureActivity.class);
        intent.putExtra("group.cottrell.android.forms.presentation.activities.SketchCaptureActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    private void viewSketch() {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("group.cottrell.android.forms.presentation.activities.ImageViewActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    /**
     * Copies the stored sketch into a fresh temp file and decodes a bitmap bounded by 120 by 100
     * dp. The width is converted with the application context and the height with the activity.
     * Only the ImageView update is queued; the copy and decode run on the calling thread.
     */
    private void loadImage() {
        // copy image answer to cache
        File cacheFile = new File(ImageCapture.createTempImageFile(activity).getAbsolutePath());
        try {
            cacheFile.createNewFile();
            // The file is removed once the bitmap is decoded, or at VM exit at the latest.
            cacheFile.deleteOnExit();
            answer.copyAnswer(cacheFile);

            Bitmap bitmap = ImageCapture.getResizedBitmap(cacheFile.getAbsolutePath(),
                    Utils.dpToPx(120, getContext()), Utils.dpToPx(100, activity));

            // load bitmap into view
            BaseActivity.queueOnUiThread(() -> image.setImageBitmap(bitmap));
        } catch (IOException e) {
            FormsLog.logError(activity, getClass().getName(), "loadImage", e);
            // If the copy or decode throws, the error is logged and the controller is destroyed on
            // the UI thread.
            BaseActivity.queueOnUiThread(this::destroy);
        } finally {
            // Removes the temp file whether loading succeeded or threw; by then any bitmap is
            // already in memory.
            cacheFile.delete();
        }
    }

    @Override
    public void onClearClicked() {
        clearImageSelection();
    }

    private void clearImageSelection() {
        // With no activity there is nowhere to host a dialog, so the answer is cleared without
        // asking.
        if (activity == null) {
            // no activity to show a confirmation dialog in
            answer.clearAnswer();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sketch_controller_remove_sketch);
        builder.setMessage(R.string.sketch_controller_remove_sketch_description);
        // Only the positive button clears; the negative one does nothing but let the dialog close.
        builder.setPositiveButton(R.string.image_controller_remove_positive, (dialog, which) -> answer.clearAnswer());
        builder.setNegativeButton(R.string.image_controller_remove_negative, (dialog, which) -> { });
        builder.show();
    }

    /**
     * The application-wide context, used here only for the width conversion in loadImage.
     */
    private Context getContext() {
        return FormsApplication.getAppContext();
    }
}
