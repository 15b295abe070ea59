/*
 * Fills a barcode answer of the active form submission, either from the camera or from typed text.
 * onCreate resolves the answer from a path given in the intent; if that fails, the activity
 * finishes without building any views. Otherwise a BarcodeDecoder for the question feeds decode
 * results from a CameraFeedView back to this activity, with an overlay drawn on top. A decoded
 * result, or text typed into BarcodeInputFragment, is written into the answer and the activity
 * finishes. The camera feed starts in onResume and stops in onPause and onDestroy.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.Result;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.BarcodeAnswer;
import group.cottrell.android.forms.data.answers.BarcodeDecoder;
import group.cottrell.android.forms.data.answers.BarcodeDecoderListener;
import group.cottrell.android.forms.data.questions.BarcodeQuestion;
import group.cottrell.android.forms.presentation.fragments.BarcodeInputFragment;
import group.cottrell.android.forms.presentation.listeners.BarcodeTextInputListener;
import group.cottrell.android.forms.presentation.views.BarcodeOverlayView;
import group.cottrell.android.forms.presentation.views.CameraFeedView;
import group.cottrell.android.forms.util.Utils;

public class BarcodeCaptureActivity extends BaseCompatActivity implements
        BarcodeDecoderListener, BarcodeTextInputListener {
    /**
     * The extra carries the path that Submission.getAnswer uses to find the answer to fill.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "group.cottrell.android.forms.presentation.activities.BarcodeCaptureActivity.answerPath";
    public static final String TAG_MANUAL_BARCODE_FRAGMENT = "group.cottrell.android.forms.presentation.activities.BarcodeCaptureActivity.BarcodeInputFragment";
    @BindView(R.id.barcode_content)
    FrameLayout barcodeContent;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private CameraFeedView cameraView;

    private BarcodeAnswer answer;

    private BarcodeDecoder decoder;

    @BindView(R.id.flash)
    FloatingActionButton flash;

    private boolean flashOn = false;

    @BindView(R.id.manual_barcode_input)
    FloatingActionButton manualBarcodeInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!parseIntentData()) {
            finish();
        } else {
            // parseIntentData returns true only after a successful cast, so the answer is set from
            // here on.
            Utils.assertTrue(answer != null);

            setTitle(R.string.barcode_capture_hint);
            setContentView(R.layout.barcode_capture_activity);
            ButterKnife.bind(this);
            setToolbar(toolbar);
            BarcodeQuestion question = answer.getQuestion();
            decoder = new BarcodeDecoder(question);
            decoder.addListener(this);
            cameraView = new CameraFeedView(this);
            // The decoder is attached before the view is shown, so frames from the first started
            // feed can already be decoded.
            cameraView.setDecoder(decoder);
            configureFlashButton();
            configureTextButton();

            // The camera view is added first and the overlay second, so the overlay draws above
            // the feed.
            barcodeContent.addView(cameraView);
            barcodeContent.addView(new BarcodeOverlayView(question, this));

        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.manual_barcode_input)
    public void openManualTextInputFragment() {
        BarcodeInputFragment barcodeInputFragment = new BarcodeInputFragment();
        // The fragment is added under a tag so that barcodeInputFragmentClosed can find it again
        // and remove it.
        getSupportFragmentManager().beginTransaction().add(R.id.manual_barcode_fragment, barcodeInputFragment, TAG_MANUAL_BARCODE_FRAGMENT).commit();
    }

    private void configureTextButton() {
        boolean manuallyOverridable = answer.getQuestion().isManuallyOverridable();
        // The text button is shown only when the question allows manual override and the answer is
        // not read-only.
        if (!manuallyOverridable || answer.isReadonly()) {
            manualBarcodeInput.setVisibility(View.GONE);
        } else {
            manualBarcodeInput.setVisibility(View.VISIBLE);
            manualBarcodeInput.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_format_text)
                    .colorRes(android.R.color.white)
                    .sizeDp(18));
        }
    }

    private void configureFlashButton() {
        // Runs after cameraView is created; the flash button is hidden when the device cannot use
        // its flash as a light.
        if (cameraView == null || !cameraView.hasFlashAsLight(this)) {
            flash.setVisibility(View.GONE);
        } else {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash)
                    .colorRes(android.R.color.white)
                    .sizeDp(18));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the feed cannot start, the dialog's button and cancelling it both finish the
        // activity.
        if (!cameraView.startFeed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.barcode_error_title);
            builder.setMessage(R.string.barcode_error_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(dialog -> BarcodeCaptureActivity.this.finish());
            builder.setNeutralButton(R.string.barcode_error_button, (dialog, which) -> BarcodeCaptureActivity.this.finish());
            builder.show();
        }
    }

    @Override
    protected void onPause() {
        cameraView.stopFeed();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null checks matter when onCreate finished early, because then neither object was
        // created.
        if (decoder != null) {
            decoder.destroy();
        }
        if (cameraView != null) {
            cameraView.stopFeed();
        }
        super.onDestroy();
    }

    //region BarcodeDecoderListener

    @Override
    public void decodeSuccessful(final Result result) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 50 ms vibration confirms the scan before the answer is stored.
        vibrator.vibrate(50);

        answer.setAnswer(result.getText());
        finish();
    }

    //endregion

    //region Intent

    private boolean parseIntentData() {
        boolean success;
        Intent intent = getIntent();
        String answerPath = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "missing answer path");
            success = false;
        } else {
            FormStore fs = FormStore.getInstance();
            Submission submission = fs.getActiveSubmission();
            if (submission == null) {
                FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", "no active submission");
                success = false;
            } else {
                try {
                    // A failed cast to BarcodeAnswer is caught here as well, logged, and reported
                    // as failure.
                    answer = (BarcodeAnswer) submission.getAnswer(answerPath);
                    success = true;
                } catch (Exception e) {
                    FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", e);
                    success = false;
                }
            }
        }
        return success;
    }

    //endregion

    //region "Click" handling

    @OnClick(R.id.flash)
    public void toggleFlash() {
        // flashOn is tracked only here. When the light is on, the button shows the flash-off icon
        // as the next action.
        flashOn = !flashOn;
        if (flashOn) {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash_off)
                    .colorRes(android.R.color.white)
                    .sizeDp(18));
        } else {
            flash.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash)
                    .colorRes(android.R.color.white)
                    .sizeDp(18));
        }

        if (cameraView != null) {
            cameraView.toggleFlashAsLight(this);
        }
    }

    //endregion

    @Override
    public void saveBarcodeTextInput(String barcode) {
        // Typed text replaces the answer just as a camera decode does, and the activity closes.
        answer.setAnswer(barcode);
        finish();
    }

    @Override
    public void barcodeInputFragmentClosed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_MANUAL_BARCODE_FRAGMENT);
        // Removal is skipped when no fragment with the tag is present.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
