/*
 * Shows the full image held by a file answer in the active submission. onCreate looks up the
 * answer from the path in the launching intent and finishes at once if that lookup fails.
 * Otherwise it builds the layout and runs loadImage on a pool thread. loadImage copies the
 * answer's file into a private cache file under a static lock, decodes a bitmap sized to the
 * screen, and posts it to the ImageView on the UI thread. A theme receiver, registered in onResume
 * and removed in onPause, reapplies the background.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.ExternalFileAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Displays an image from an ExternalFile Answer
 * <p/>
 * The expectation is that the user clicked on an ExternalFile Answer View and wants to see the full
 * image.
 * <p/>
 * Therefore, the lack of an ExternalFile Answer associated with this Activity is exceptional.
 * <p/>
 */
public class ImageViewActivity extends BaseCompatActivity {

    /**
     * The launcher must put the answer's path within the active submission under this key, or
     * parseIntentData fails and the activity finishes.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
            "group.cottrell.android.forms.presentation.activities.ImageViewActivity.answerPath";
    /**
     * Every instance uses this one file name, so concurrent loads share one cache file.
     */
    private static final String CACHED_IMAGE_FILE_NAME = "ImageViewActivityCachedImage.jpg";
    /**
     * Static, so the copy and decode in loadImage are serialized across all instances and one load
     * cannot overwrite the file while another decodes it.
     */
    private static final Object CACHED_IMAGE_FILE_LOCK = new Object();

    /**
     * Set only by parseIntentData; the rest of the activity relies on it being set once onCreate
     * gets past the parse.
     */
    private ExternalFileAnswer answer;
    /**
     * Assigned and cleared only inside runnables queued on the UI thread by showProgress and
     * hideProgress.
     */
    private ProgressDialog progressDialog;
    private View containerView;
    private ImageView imageView;
    /**
     * Non-null only between onResume and onPause; the null check in onResume prevents a second
     * registration.
     */
    private ThemeChangeReceiver themeReceiver;

    @BindView(R.id.clear)
    RelativeLayout clear;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On failure no layout is inflated, so no other method may touch the views.
        if (!parseIntentData()) {
            finish(); // Immediate
        } else {
            Utils.assertTrue(answer != null); // else parseIntentData is broken
            setTitle(answer.getTitle());

            setContentView(R.layout.image_view_activity);
            ButterKnife.bind(this);
            setToolbar(toolbar);
            // Hiding the control for read-only answers keeps clearAnswer from being reached.
            if (answer.isReadonly()) clear.setVisibility(View.GONE);

            containerView = findViewById(R.id.ImageViewActivityContainerView);
            imageView = (ImageView) findViewById(R.id.ImageViewActivityImageView);

            // loadImage does file I/O and decoding, so it runs off the main thread and posts its
            // UI work back.
            FormsApplication.runInThreadPool(() -> loadImage());
        }
    }

    @OnClick(R.id.clear_answer)
    public void clearAnswer() {
        // Clears the answer in the submission and closes without asking for confirmation.
        answer.clearAnswer();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // Runs on every resume, so a theme change broadcast while paused, when no receiver was
        // registered, is still applied.
        updateTheme();
    }

    @Override
    protected void onPause() {
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }
        hideProgress();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideProgress(); // if any
        super.onDestroy();
    }

    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    /**
     * Parses data off the Intent which launched this Activity
     *
     * @return true if successfully parsed
     */
    private boolean parseIntentData() {
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(
                    this, "ImageViewActivity", "parseIntentData", "missing answer path");
            return false;
        }

        // The answer is looked up in the store's active submission, so the launcher must have made
        // that submission active.
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(
                    this, "ImageViewActivity", "parseIntentData", "no active submission");
            return false;
        }

        try {
            // A path naming an answer of another type fails the cast, and the catch turns that
            // into a false return.
            answer = (ExternalFileAnswer) submission.getAnswer(answerPath);
        } catch (Exception e) {
            FormsLog.logError(this, "ImageViewActivity", "parseIntentData", e);
            return false;
        }

        return true;
    }

    private void loadImage() {
        showProgress();

        // Resolves the name inside the app's private files directory.
        File cacheFile = getFileStreamPath(CACHED_IMAGE_FILE_NAME);

        synchronized (CACHED_IMAGE_FILE_LOCK) {
            try {
                // createNewFile does nothing if the file already exists, and its result is not
                // checked; deleteOnExit removes the file only when the VM exits normally.
                cacheFile.createNewFile();
                cacheFile.deleteOnExit();
                answer.copyAnswer(cacheFile);
            } catch (IOException e) {
                // This runs on a pool thread, so finishing is queued to the UI thread.
                FormsLog.logError(this, getClass().getName(), "loadImage", e);
                hideProgress();
                BaseActivity.queueOnUiThread(() -> finish());
                return;
            }

            // The decode happens inside the lock so that no other load can replace the file in the
            // middle of it.
            Bitmap bitmap = getBitmapScaledToDisplay(cacheFile.getAbsolutePath());
            BaseActivity.queueOnUiThread(() -> imageView.setImageBitmap(bitmap));
        }

        hideProgress();
    }

    private void showProgress() {
        BaseActivity.queueOnUiThread(() -> progressDialog = BaseActivity
                .showProgressDialog(this, null, getText(R.string.image_view_activity_progress),
                        true));
    }

    private void hideProgress() {
        BaseActivity.queueOnUiThread(() -> {
            BaseActivity
                    .dismissDialog(progressDialog, "ImageViewActivity", "hideProgress");
            progressDialog = null;
        });
    }

    /**
     * Attempts to fit the image for display on the user's screen
     *
     * @param path Image filepath
     * @return An image no larger than the screen
     */
    private Bitmap getBitmapScaledToDisplay(String path) {

        // The larger screen side is passed as the target, so it does not change with orientation:
        // 1080x1920 and 1920x1080 both give 1920.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        return ImageCapture.decodeBitmapToSize(path, Math.max(height, width));
    }

    /**
     * Reapplies the background when a theme-change broadcast arrives, and holds the activity so it
     * can register and unregister against it.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {

        ImageViewActivity activity;

        ThemeChangeReceiver(final ImageViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            activity.updateTheme();
        }

        /**
         * Matches the theme-changed action; an intent that carries any category other than this
         * one does not match.
         */
        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            filter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
