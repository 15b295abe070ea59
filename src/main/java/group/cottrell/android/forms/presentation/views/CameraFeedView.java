/*
 * Shows a live camera preview on this surface, hands the opened camera to a Decoder and offers
 * torch control. The surface callbacks drive the lifecycle: surfaceCreated only marks the surface
 * as ready, surfaceChanged restarts the feed and surfaceDestroyed stops it. startFeed does nothing
 * until the surface exists or while a camera is already held. stopFeed undoes startFeed in reverse
 * order and resets the flash flag. setDecoder must be called before the feed starts, because both
 * startFeed and stopFeed call the decoder.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.answers.Decoder;

import java.util.Iterator;
import java.util.List;

public class CameraFeedView extends SurfaceView implements SurfaceHolder.Callback {
    // The supported preview size closest to this pixel count is chosen:
    private static final int IDEAL_PREVIEW_SIZE = 640 * 600;

    private Decoder decoder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; while it is false, startFeed opens no
     * camera.
     */
    private boolean surfaceIsCreated;
    private Camera camera;
    /**
     * Local record of the torch state. toggleFlashAsLight chooses between torch and off from this
     * flag rather than from the camera's current mode.
     */
    private boolean flashIsOn;

    public CameraFeedView(Context context) {
        this(context, null);
    }

    public CameraFeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Start feeding video to the decoder.
     * @return True if successfully started.
     */
    public boolean startFeed() {
        boolean success = true;
        // The camera == null check makes a repeat call do nothing while a feed runs. When nothing
        // is attempted, success stays true, so true also covers not starting because the surface
        // is not ready yet.
        if (surfaceIsCreated && camera == null) {
            try {
                camera = Camera.open();
                camera.setPreviewDisplay(getHolder());
                configureCameraParameters();
                decoder.configure(camera);
                camera.startPreview();
            } catch (Exception e) {
                FormsLog.logError(getContext(), "CameraFeedView", "startFeed", e);
                // Cleared so that a later startFeed or surfaceChanged can try again. If the camera
                // was opened before the failure, it is released first.
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                success = false;
            }
        }

        return success;
    }

    /**
     * Stop feeding video to the decoder.
     */
    public void stopFeed() {
        if (camera != null) {
            // Reverse of startFeed: the preview stops before the decoder is detached and the
            // camera is released.
            camera.stopPreview();
            decoder.deconfigure(camera);
            camera.release();
            camera = null;
            flashIsOn = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceIsCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Restarting reapplies the preview size and the decoder setup for the new surface. This is
        // also where the feed first starts, because surfaceCreated only sets the flag.
        stopFeed();
        startFeed();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopFeed();
        surfaceIsCreated = false;
    }

    /**
     * See if the feed has flash or not that can be used as a light
     * @param context Current context
     * @return True if flash exists.
     */
    public boolean hasFlashAsLight(Context context) {
        boolean result = false;
        // The system feature is checked first, and the open camera is asked only when that feature
        // is absent. A camera whose only supported mode is off counts as having no flash, while
        // off plus torch counts as flash. With no camera open and no feature, the result is false.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            result = true;
        } else if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null && parameters.getFlashMode() != null) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
                    if (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns the flash on or off if one exists.
     * @param context Current context
     */
    public void toggleFlashAsLight(Context context) {
        if (camera != null)
        {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes != null) {
                        // Turning on works only if torch is listed. Otherwise flashIsOn stays
                        // false and the parameters are written back unchanged.
                        if (!flashIsOn) {
                            for (String flashMode : supportedFlashModes) {
                                if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    parameters.setFlashMode(flashMode);
                                    flashIsOn = true;
                                    break;
                                }
                            }
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            flashIsOn = false;
                        }
                    }
                    // Also runs when the supported list is null, writing back the unchanged
                    // parameters.
                    camera.setParameters(parameters);
                }
            }
            catch (Exception e) {
                FormsLog.logError(context, getClass().getName(), "toggleFlashAsLight", e);
            }
        }
    }

    private void configureCameraParameters() {
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters != null) {
            List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
            // The first listed size is the starting choice, and a later size replaces it only when
            // it is strictly closer, so a tie keeps the earlier size. Example: 640x480 gives
            // 307200 pixels, off by 76800, and loses to 800x480 at 384000 pixels, off by 0.
            Camera.Size preferredPreviewSize = supportedPreviewSizes.get(0);
            for (int i = 1; i < supportedPreviewSizes.size(); ++i) {
                Camera.Size supportedPreviewSize = supportedPreviewSizes.get(i);
                int supportedPreviewSizeDiff = (supportedPreviewSize.width * supportedPreviewSize.height) - IDEAL_PREVIEW_SIZE;
                int preferredPreviewSizeDiff = (preferredPreviewSize.width * preferredPreviewSize.height) - IDEAL_PREVIEW_SIZE;
                if (Math.abs(supportedPreviewSizeDiff) < Math.abs(preferredPreviewSizeDiff)) {
                    preferredPreviewSize = supportedPreviewSize;
                }
            }
            cameraParameters.setPreviewSize(preferredPreviewSize.width, preferredPreviewSize.height);

            List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
            // Auto focus is set only if the camera lists it; otherwise the camera's default focus
            // mode is kept.
            if (supportedFocusModes != null) {
                for (String focusMode : supportedFocusModes) {
                    if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                        cameraParameters.setFocusMode(focusMode);
                        break;
                    }
                }
            }
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Null whenever no feed is running, including after a failed startFeed.
     */
    public Camera getCamera() {
        return camera;
    }
}
