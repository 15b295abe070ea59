package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.CameraFeedView;
import group.cottrell.android.forms.support.FormTest;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/** Issue 9, job 6: a barcode question answered through the camera feed, or typed where the question allows it. */
public class BarcodeCaptureActivityTest extends FormTest {

    private static final String PARCEL = "Parcel barcode";

    @Test
    public void aFrameHoldingABarcodeAnswersTheQuestion() throws Exception {
        BarcodeCaptureActivity scanner = openScanner();
        CameraFeedView feed = (CameraFeedView) ((ViewGroup) scanner.findViewById(R.id.barcode_content)).getChildAt(0);
        // The window system gives the feed its surface; the camera then shows frames of a parcel label.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(feed)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        Camera camera = feed.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        paintBarcode(frame, size.width, size.height, "PARCEL-0042");
        shadowOf(camera).invokePreviewCallback(frame);
        waitUntil(scanner::isFinishing); // decoded on the decoder's own thread

        top(FormCompletionActivity.class);
        assertEquals("PARCEL-0042", ((TextView) in(PARCEL, R.id.input)).getText().toString());
    }

    @Test
    public void theBarcodeCanBeTypedWhereTheQuestionAllowsIt() throws Exception {
        openScanner();
        tap(R.id.manual_barcode_input);
        type(R.id.barcode, "PARCEL-7");
        tap(R.id.save);

        top(FormCompletionActivity.class);
        assertEquals("PARCEL-7", ((TextView) in(PARCEL, R.id.input)).getText().toString());
    }

    private BarcodeCaptureActivity openScanner() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openForm("Delivery");
        tap(in(PARCEL, R.id.barcode_icon_layout));
        return top(BarcodeCaptureActivity.class);
    }

    /** Writes a QR code of the text into the frame's luminance plane (NV21: Y first), white around it. */
    private static void paintBarcode(byte[] frame, int width, int height, String text) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int left = (width - 300) / 2;
        int top = (height - 300) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x >= left && x < left + 300 && y >= top && y < top + 300 && code.get(x - left, y - top);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
    }
}
