package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import org.junit.Test;

/** Issue 9, job 8: a signature drawn on the pad, saved, previewed in the form, and cleared. */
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

    /** A finger drawn across the view from (x1, y1) to (x2, y2) in a few steps. */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
