/*
 * Scans a QR code from the camera, sends its text to the server to authenticate a web client, and
 * reports the outcome in a dialog. CameraFeedView feeds frames to QRDecoder, which calls
 * decodeSuccessful on this listener; authenticateWebClient then stops the feed, shows a progress
 * dialog and queues an AuthenticateWebAppTask. The result comes back as a broadcast with a
 * succeeded or failed action, which the inner receiver catches to hide progress and show the
 * matching dialog. A non-null progressDialog marks a pending request, and only the failure dialog
 * offers a way back to scanning.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.Result;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.net.AuthenticateWebAppTask;
import group.cottrell.android.forms.net.ServerConnector;
import group.cottrell.android.forms.presentation.listeners.QrCodeResultListener;
import group.cottrell.android.forms.presentation.util.QRDecoder;
import group.cottrell.android.forms.presentation.views.CameraFeedView;
import group.cottrell.android.forms.presentation.views.QrCodeView;

public class WebAuthActivity
        extends BaseCompatActivity
        implements QrCodeResultListener
{
    /**
     * Created in onCreate and destroyed in onDestroy; it tells this activity about each decode
     * result.
     */
    private QRDecoder decoder;
    private CameraFeedView cameraView;
    /**
     * Non-null while an authentication request is pending; it is set and cleared only inside
     * runnables queued on the UI thread.
     */
    private ProgressDialog progressDialog;
    /**
     * The result dialog now shown, kept so onDestroy can dismiss it; its buttons reset it to null
     * when they close it.
     */
    private AlertDialog alertDialog;
    /**
     * Tracks the light state only to pick the button icon; the camera view switches the light
     * itself.
     */
    private boolean flashOn = false;
    @BindView(R.id.toolbar)Toolbar toolbar;
    @BindView(R.id.barcode_content)FrameLayout barcodeContent;
    @BindView(R.id.flash)FloatingActionButton flash;
    /**
     * Created on the first onResume and kept until onDestroy.
     */
    private WebAuthenticationResultReceiver resultReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_web_auth);
        this.setTitle(getString(R.string.web_auth_activity_title));
        ButterKnife.bind(this);
        setToolbar(toolbar);

        this.decoder = new QRDecoder();
        this.decoder.addListener(this);

        this.cameraView = new CameraFeedView(this);
        this.cameraView.setDecoder(this.decoder);

        // Runs after cameraView exists, because it asks that view whether the flash can be used as
        // a light.
        configureFlashButton();

        // The camera view is added first so that the QrCodeView, added last, is drawn above it by
        // the FrameLayout.
        this.barcodeContent.addView(cameraView);
        this.barcodeContent.addView(new QrCodeView(this));
    }

    private void configureFlashButton()
    {
        if (this.cameraView != null && this.cameraView.hasFlashAsLight(this)) {
            Drawable flashDrawable =
                    new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash).colorRes(android.R.color.white).sizeDp(18);
            flash.setImageDrawable(flashDrawable);
        } else {
            // With no usable flash the button is removed from the layout, so toggleFlash cannot be
            // reached by tapping it.
            flash.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // While a request is pending the feed stays stopped, so no second code is sent.
        if (progressDialog == null) {
            this.startCameraFeed();
        }

        // The receiver is registered on the first resume and stays until onDestroy, so a result
        // broadcast while the activity is paused is still delivered here.
        if (resultReceiver == null){
            resultReceiver = new WebAuthenticationResultReceiver(this);
            resultReceiver.register();
        }
    }

    /**
     * Called from onResume and from the retry button of the failure dialog. If startFeed reports
     * failure, an error dialog is shown whose cancel and button both finish the activity, since
     * scanning cannot go on.
     */
    public void startCameraFeed()
    {
        boolean success = this.cameraView.startFeed();
        if (!success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.barcode_error_title);
            builder.setMessage(R.string.barcode_error_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(dialog -> this.finish());
            builder.setNeutralButton(R.string.barcode_error_button, (dialog, which) -> this.finish());
            builder.show();
        }
    }

    @Override
    protected void onPause()
    {
        // The feed is released before super.onPause. The receiver is released in onDestroy.
        this.cameraView.stopFeed();

        super.onPause();
    }

    private void showProgress()
    {
        // The field is assigned when the queued runnable runs on the UI thread, not when
        // showProgress returns.
        BaseActivity.queueOnUiThread(() -> progressDialog =
                BaseActivity.showProgressDialog(this,
                        null,
                        getText(R.string.web_app_auth_activity_progress),
                        true));
    }

    private void hideProgress()
    {
        // Clearing the field lets the next onResume restart the camera feed.
        BaseActivity.queueOnUiThread(() -> {
            BaseActivity.dismissDialog(progressDialog, "WebAuthActivity", "hideProgress");
            progressDialog = null;
        });
    }

    @Override protected void onDestroy()
    {
        // Every resource the activity holds is released here: decoder, feed, receiver, any pending
        // progress dialog and any result dialog.
        this.decoder.destroy();
        this.cameraView.stopFeed();
        if (resultReceiver != null) {
            resultReceiver.unregister();
            resultReceiver = null;
        }
        this.hideProgress();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Stops the feed first so no more codes are decoded while the request is out; the feed
     * restarts only through onResume with no progress shown or through the retry button.
     */
    public void authenticateWebClient(final String qrCode)
    {
        this.cameraView.stopFeed();

        this.showProgress();

        ServerConnector.queueTask(this, new AuthenticateWebAppTask(qrCode));
    }

    @Override public void decodeSuccessful(final Result result)
    {
        authenticateWebClient(result.getText());
    }

    /**
     * The feed keeps running after a failed decode, so nothing needs to change here.
     */
    @Override public void decodeFailed()
    {
        // Do nothing
    }

    /**
     * The flag flips first, so after the first tap flashOn is true and the button shows the
     * flash-off icon; while off it shows the flash icon.
     */
    @OnClick(R.id.flash)public void toggleFlash() {
        this.flashOn = !this.flashOn;

        if (this.flashOn) {
            final Drawable flashDrawable =
                    new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash_off).colorRes(android.R.color.white)
                                                                                   .sizeDp(18);
            flash.setImageDrawable(flashDrawable);
        } else {
            final Drawable flashDrawable =
                    new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash).colorRes(android.R.color.white)
                                                                               .sizeDp(18);
            flash.setImageDrawable(flashDrawable);
        }
        if (this.cameraView != null) {
            this.cameraView.toggleFlashAsLight(this);
        }
    }

    /**
     * Retry clears alertDialog and restarts the camera feed; the other button clears it and
     * finishes the activity.
     */
    public void failedAuthDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.web_auth_failed_dialog_title);
        builder.setMessage(R.string.web_auth_failed_dialog_description);

        builder.setPositiveButton(R.string.web_auth_failed_dialog_positive, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            startCameraFeed();
        });

        builder.setNegativeButton(R.string.web_auth_failed_dialog_negative, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            finish();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Its single button is the only way out, and it finishes the activity instead of scanning
     * again.
     */
    public void successfulAuthDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.web_auth_success_dialog_title);
        builder.setMessage(R.string.web_auth_success_dialog_description);
        builder.setPositiveButton(R.string.web_auth_success_dialog_positive, (dialog, which) -> {
            dialog.dismiss();
            alertDialog = null;
            finish();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * An inner class, so besides the stored activity it also calls the outer activity's methods
     * directly.
     */
    class WebAuthenticationResultReceiver extends BroadcastReceiver
    {
        WebAuthActivity activity;

        WebAuthenticationResultReceiver(WebAuthActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Progress is hidden for any action received, before the action picks a dialog; an
            // action other than the two leaves no dialog shown.
            hideProgress();

            if (intent.getAction()
                      .equals("group.cottrell.android.forms.ACTION_AUTH_TASK_SUCCEEDED")) {
                    // A short 50 ms vibration marks success before the dialog appears.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);

                successfulAuthDialog();
            }
            else if (intent.getAction()
                           .equals("group.cottrell.android.forms.ACTION_AUTH_TASK_FAILED")) {
                failedAuthDialog();
            }
        }

        void register()
        {
            IntentFilter filter = new IntentFilter();
            // The filter lists the category and the two result actions that onReceive tells apart.
            filter.addCategory("group.cottrell.android.forms.CATEGORY_AUTHENTICATE_WEB_APP");
            filter.addAction("group.cottrell.android.forms.ACTION_AUTH_TASK_FAILED");
            filter.addAction("group.cottrell.android.forms.ACTION_AUTH_TASK_SUCCEEDED");
            activity.registerReceiver(this, filter);
        }

        void unregister()
        {
            // Goes through the shared BaseActivity helper, called from onDestroy.
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
