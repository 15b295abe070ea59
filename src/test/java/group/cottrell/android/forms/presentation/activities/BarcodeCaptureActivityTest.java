/*
 * Opens the Delivery form's barcode question, with a camera feature and permission granted, and
 * answers it in two ways. In one, a frame holding a barcode goes through the camera feed. In the
 * other, the code is typed on the scanner's manual screen. Both tests end back on the form, whose
 * input shows the code.
 */
package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import org.junit.Test;

/** A barcode question answered through the camera feed, or typed where the question allows it. */
public class BarcodeCaptureActivityTest extends FormTest {

    private static final String PARCEL = "Parcel barcode";

    @Test
    public void aFrameHoldingABarcodeAnswersTheQuestion() throws Exception {
        BarcodeCaptureActivity scanner = openScanner();
        // cameraSees feeds a frame showing this text as a barcode into the feed the scanner reads.
        cameraSees(cameraFeed(), "PARCEL-0042"); // the camera shows a parcel label
        // The result arrives asynchronously, so the test waits for the scanner to finish instead
        // of asserting at once.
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
        // The scanner needs both a camera feature and the CAMERA permission before it opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openForm("Delivery");
        // The barcode icon inside the question's own row starts the scanner.
        tap(in(PARCEL, R.id.barcode_icon_layout));
        return top(BarcodeCaptureActivity.class);
    }
}
