/*
 * Shows a signature question as either a capture option or a preview of the stored signature,
 * picked by answer.hasAnswer in updateUIVisibility. The capture option opens
 * SignatureCaptureActivity and the preview opens ImageViewActivity; both receive only the answer
 * path. answerChanged queues the visibility refresh onto the UI thread. When a signature exists,
 * loadImage copies it to a temp file, decodes a scaled bitmap and queues it into the ImageView. A
 * failed load is logged and destroys the controller.
 */
package group.cottrell.android.forms.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.SignatureAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.ImageViewActivity;
import group.cottrell.android.forms.presentation.activities.SignatureCaptureActivity;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SignatureQuestionController extends QuestionController {
    private SignatureAnswer answer;

    @BindView(R.id.description) TextView description;
    @BindView(R.id.image_option) LinearLayout imageOption;
    @BindView(R.id.signature) ImageView signature;
    @BindView(R.id.signature_layout) LinearLayout signatureLayout;
    @BindView(R.id.signature_preview) RelativeLayout signaturePreview;
    @BindView(R.id.signature_icon) ImageView signatureIcon;
    @BindView(R.id.signature_icon_layout) RelativeLayout signatureIconLayout;

    public SignatureQuestionController(SignatureAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public SignatureAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.signature_answer_view, null);
        ButterKnife.bind(this, answerView);

        // Tapping the empty-state option starts capture; tapping the preview opens the full image
        // viewer.
        imageOption.setOnClickListener((v) -> captureSignature());
        signaturePreview.setOnClickListener((v) -> viewSignature());

        Theme.configureIconTextButtons(activity, description, signatureIconLayout);

        // Visibility is set right after building, so a signature already stored in the answer
        // shows at once.
        View v = createView(activity, answerView);
        updateUIVisibility();
        return v;
    }

    @Override
    public void answerChanged(Answer answer) {
        // The refresh is skipped while the view field is null.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateUIVisibility();
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);
        setReadOnlyIconUI(description, signatureIconLayout, readonly);
        // The null check lets this run before any view is bound.
        if (imageOption != null) {
            imageOption.setEnabled(!readonly);
        }
    }

    private void updateUIVisibility() {
        // Does nothing until both views are bound. Otherwise exactly one of them is visible: a
        // stored answer shows the preview and loads the image, and no answer shows only the
        // capture option.
        if (signaturePreview != null && imageOption != null) {
            if (answer.hasAnswer()) {
                signaturePreview.setVisibility(View.VISIBLE);
                imageOption.setVisibility(View.GONE);
                loadImage();
            } else {
                signaturePreview.setVisibility(View.GONE);
                imageOption.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the stored signature into a fresh temp file and decodes a bitmap bounded by 300 by
     * 100 dp, converted to pixels. Only the ImageView update is queued; the copy and decode run on
     * the calling thread.
     */
    private void loadImage() {
        // copy image answer to cache
        File cacheFile = new File(ImageCapture.createTempImageFile(activity).getAbsolutePath());
        try {
            cacheFile.createNewFile();
            // The temporary file is deleted once the load ends, with removal at VM exit as a
            // fallback.
            cacheFile.deleteOnExit();
            answer.copyAnswer(cacheFile);

            Bitmap bitmap = ImageCapture.getResizedBitmap(cacheFile.getAbsolutePath(),
                    Utils.dpToPx(300, activity), Utils.dpToPx(100, activity));

            // load bitmap into view
            BaseActivity.queueOnUiThread(() -> signature.setImageBitmap(bitmap));
        } catch (IOException e) {
            FormsLog.logError(activity, getClass().getName(), "loadImage", e);
            // If the copy or decode throws, the error is logged and the controller is destroyed on
            // the UI thread.
            BaseActivity.queueOnUiThread(() -> destroy());
        } finally {
            // Removes the temp file whether loading succeeded or threw; by then any bitmap is
            // already decoded into memory.
            cacheFile.delete();
        }
    }

    private void captureSignature() {
        Intent intent = new Intent(activity, SignatureCaptureActivity.class);
        intent.putExtra("group.cottrell.android.forms.presentation.activities.SignatureCaptureActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    private void viewSignature() {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("group.cottrell.android.forms.presentation.activities.ImageViewActivity.answerPath",
                answer.getPath());
        activity.startActivity(intent);
    }

    @Override
    public void onClearClicked() {
        // Clears at once, with no confirmation dialog.
        answer.clearAnswer();
    }
}
