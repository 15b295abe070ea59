package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import org.junit.Test;

/** A signature drawn on the pad, saved, previewed in the form, and cleared. */
public class SignatureCaptureActivityTest extends FormTest {

    private static final String SIGNATURE = "Signature";

    @Test
    public void aDrawnSignatureShowsInTheFormAndClears() throws Exception {
        openForm("Delivery");
        tap(in(SIGNATURE, R.id.image_option));
        SignatureCaptureActivity pad = top(SignatureCaptureActivity.class);
        View canvas = pad.findViewById(R.id.SignatureAnswerCaptureView);

        // A first attempt is wiped on the pad; a blank pad would clear the answer, so the user signs again.
        stroke(canvas, 20, 40, 120, 60);
        tap(R.id.clear);
        stroke(canvas, 30, 50, 200, 80);
        tap(R.id.submit);

        top(FormCompletionActivity.class);
        ImageView preview = in(SIGNATURE, R.id.signature);
        assertTrue(in(SIGNATURE, R.id.signature_preview).isShown());
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        assertFalse(in(SIGNATURE, R.id.image_option).isShown());

        tap(in(SIGNATURE, R.id.clear));
        assertFalse(in(SIGNATURE, R.id.signature_preview).isShown());
        assertTrue(in(SIGNATURE, R.id.image_option).isShown());
    }
}
