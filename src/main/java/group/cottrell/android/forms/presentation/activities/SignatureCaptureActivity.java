/*
 * Lets the user draw a signature for one answer of the active submission and store it in that
 * answer. The answer path arrives as an intent extra, and onCreate resolves it through FormStore
 * before building any views, finishing at once if that fails. Pressing submit shows a progress
 * dialog, hands off to the thread pool, then writes the drawing into the answer on the UI queue,
 * finishing on success or showing an error dialog on failure. A theme receiver exists only between
 * onResume and onPause and repaints the background on each theme broadcast.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.SignatureAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.views.DrawingCaptureView;
import group.cottrell.android.forms.util.Utils;

/**
 * An activity, exposed to allow capture of signature image answers.
 */

public class SignatureCaptureActivity extends BaseCompatActivity {
    /**
     * Holds the path passed to Submission.getAnswer; when it is absent onCreate logs and finishes
     * without inflating the layout.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "group.cottrell.android.forms.presentation.activities.SignatureCaptureActivity.answerPath";

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.submit) FloatingActionButton submit;
    @BindView(R.id.clear) RelativeLayout clear;
    private View containerView;
    /**
     * Null whenever no save dialog is showing, because hideProgressDialog resets it after each
     * dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null only while resumed; onPause unregisters and nulls it so the next onResume registers
     * a fresh receiver.
     */
    private ThemeChangeReceiver themeReceiver;
    /**
     * Drawing surface whose isBlank result decides whether saving clears the answer or stores the
     * bitmap.
     */
    private DrawingCaptureView captureView;
    /**
     * Resolved in parseIntentData before the layout exists; the save step changes this object in
     * place rather than returning a value to the caller.
     */
    private SignatureAnswer answer;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated and bound only when the answer resolved, so no view or listener
        // is set up for an activity that is already finishing.
        if (!parseIntentData()) {
            finish();

        } else {
            // Casting null succeeds, so parseIntentData can return true with a null answer if
            // getAnswer yields null; this assertion catches that case.
            Utils.assertTrue(answer != null);
            setTitle(R.string.signature_capture_activity_title);
            setContentView(R.layout.signature_capture_activity);
            ButterKnife.bind(this);
            setToolbar(toolbar);

            containerView = findViewById(R.id.SignatureCaptureContainerView);
            captureView = (DrawingCaptureView) findViewById(R.id.SignatureAnswerCaptureView);
            captureView.setInitialTouchWidth(DrawingCaptureView.PEN_WIDTH);

            configureButtons();
        }
    }

    @Override protected void onResume() {
        super.onResume();

        // The null check stops a second receiver being registered if onResume runs again without a
        // matching onPause.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // Runs on every resume, so a theme change broadcast while paused, with no receiver
        // registered, still takes effect.
        updateTheme();
    }

    @Override protected void onPause() {
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        // Dismisses any save dialog so it does not outlive the visible activity; a save still in
        // flight can finish the activity later.
        hideProgressDialog();
        super.onPause();
    }

    @Override protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    /**
     * Returns false after logging in three cases: no path extra, no active submission, or
     * getAnswer throwing, which includes a ClassCastException when the path names an answer that
     * is not a SignatureAnswer.
     */
    private boolean parseIntentData() {
        boolean result;
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);

        if (answerPath == null) {
            FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", "missing answer path");
            result = false;

        } else {
            Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", "no active submission");
                result = false;

            } else {
                try {
                    answer = (SignatureAnswer) submission.getAnswer(answerPath);
                    result = true;

                } catch (Exception exception) {
                    FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", exception);
                    result = false;
                }
            }
        }

        return result;
    }

    private void configureButtons() {
        IconicsDrawable checkIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check)
                                                     .colorRes(android.R.color.white)
                                                     .sizeDp(18);
        submit.setImageDrawable(checkIcon);
        submit.setOnClickListener((view) -> startSavingAnswer());

        // Clear only wipes the canvas; the stored answer changes only on submit, where a blank
        // canvas clears it.
        clear.setOnClickListener((view) -> captureView.clear());
    }

    private void startSavingAnswer() {
        // The dialog request is queued before the save is handed off, and the save queues its own
        // work again, so the dialog is requested first.
        showSaveStarted();
        FormsApplication.runInThreadPool(() -> saveAnswer());
    }

    /**
     * Called on a pool thread but does all its work inside queueOnUiThread, so captureView and the
     * answer are touched from the UI queue. An exception from isBlank, getBitmap, clearAnswer or
     * setAnswer is logged and becomes the failure dialog instead of finishing.
     */
    private void saveAnswer() {
        BaseActivity.queueOnUiThread(() -> {
            try {
                if (captureView.isBlank()) {
                    answer.clearAnswer();

                } else {
                    answer.setAnswer(this, captureView.getBitmap());
                }

                saveSuccessful();

            } catch (Exception exception) {
                FormsLog.logError(this, "SignatureCaptureActivity", "saveAnswer", exception);
                showSaveFailed();
            }
        });
    }

    private void showSaveStarted() {
        BaseActivity.queueOnUiThread(() -> {
            // Dismisses any earlier dialog first, so repeated taps on submit replace the dialog
            // rather than stacking several.
            hideProgressDialog();

            progressDialog = BaseActivity.showProgressDialog(this,
                                                             null,
                                                             getText(R.string.signature_capture_save_progress),
                                                             true);
        });
    }

    private void hideProgressDialog() {
        BaseActivity.dismissDialog(progressDialog, "SignatureCaptureActivity", "hideProgressDialog");
        // Reset after dismissing so onPause, onDestroy and later saves do not act on a stale
        // dialog.
        progressDialog = null;
    }

    private void saveSuccessful() {
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override public void run() {
                hideProgressDialog();
                // Finishing returns to the caller with the answer already updated; the failure
                // path instead keeps the activity and the drawing open.
                finish();
            }
        });
    }

    private void showSaveFailed() {
        BaseActivity.queueOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.signature_capture_save_failed_dialog_title);
            alertDialogBuilder.setMessage(R.string.signature_capture_save_failed_dialog_message);
            alertDialogBuilder.setPositiveButton(R.string.signature_capture_save_failed_dialog_button,
                                                 (dialogInterface, button) -> {
                                                 });
            alertDialogBuilder.show();
        });
    }

    /**
     * Created and registered in onResume and unregistered in onPause; each matching broadcast just
     * calls updateTheme on the held activity.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        SignatureCaptureActivity activity;

        ThemeChangeReceiver(SignatureCaptureActivity activity) {
            this.activity = activity;
        }

        @Override public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            // Listens for the theme-changed action declared with the theme category.
            filter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            filter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
