package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.presentation.viewmodels.SketchToolType;
import group.cottrell.android.forms.support.FormTest;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** A sketch drawn with pen, eraser and colours on the plan or on a photo, then saved. */
public class SketchCaptureActivityTest extends FormTest {

    private static final String SKETCH = "Mark the defects on the plan";

    /** Drawn with real pixels (native graphics): the saved picture holds the strokes in their colours. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSketchOnThePlanDrawnWithPenEraserAndColoursIsSaved() throws Exception {
        View canvas = openSketch();

        tap(R.id.color_layout);
        tap(child(R.id.colors, Color.RED));
        stroke(canvas, 40, 40, 200, 120);
        tap(R.id.tools_layout);
        tap(child(R.id.toolsMenuLayout, SketchToolType.Eraser));
        stroke(canvas, 100, 60, 140, 100); // across the red line at (120, 80)
        tap(R.id.tools_layout);
        tap(child(R.id.toolsMenuLayout, SketchToolType.BigPen));
        stroke(canvas, 60, 150, 220, 150);
        // The screen's next frame (Robolectric's windows have no surface, so the test draws it as the display would).
        View screen = top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(R.id.done);

        assertSketchShows();
        Bitmap saved = BitmapFactory.decodeFile(
                FormStore.getInstance().getActiveSubmission().getAnswer("/inspection/markup").getSavableAnswer());
        assertColour(Color.RED, saved.getPixel(60, 50)); // the first line, in the chosen colour
        assertColour(Color.WHITE, saved.getPixel(120, 80)); // erased
        assertColour(Color.RED, saved.getPixel(140, 150)); // the pen again, on the plan, in the chosen colour
    }

    @Test
    public void aPhotoFromTheImageSourcePickerIsTheBackground() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSketch();
        // The plan is wiped: a sketch saved blank would clear the answer, so only the photo can make it.
        tap(R.id.clear);
        tap(R.id.camera);
        tap(R.id.camera); // the picker's camera choice

        Intent camera = otherApps.get(otherApps.size() - 1).intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(640, 480));
        }
        answerOtherApp(Activity.RESULT_OK, null);
        tap(R.id.done);

        assertSketchShows();
    }

    private View openSketch() throws Exception {
        openForm("Site inspection");
        tap(in("Everything in order?", R.id.boolean_no_layout));
        tap(in(SKETCH, R.id.image_option));
        return top(SketchCaptureActivity.class).findViewById(R.id.SketchAnswerCaptureView);
    }

    private void assertSketchShows() {
        top(FormCompletionActivity.class);
        assertTrue(in(SKETCH, R.id.image_preview).isShown());
        assertTrue(((ImageView) in(SKETCH, R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    /** The pixel has this colour, give or take the JPEG's loss. */
    private static void assertColour(int expected, int pixel) {
        int error = Math.abs(Color.red(expected) - Color.red(pixel)) + Math.abs(Color.green(expected) - Color.green(pixel))
                + Math.abs(Color.blue(expected) - Color.blue(pixel));
        assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(expected), error < 60);
    }

    /** The item of a sketch menu (colours, tools) that stands for this value. */
    private View child(int menu, Object value) {
        ViewGroup group = find(menu);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (value.equals(group.getChildAt(i).getTag())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + value);
    }
}
