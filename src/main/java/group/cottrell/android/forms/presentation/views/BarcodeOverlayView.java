/*
 * Draws a barcode viewfinder over the camera preview: everything outside the question's filter
 * area is shaded, and the area itself gets an outline. The overlay is rendered once into an
 * offscreen bitmap on the first draw and then copied onto the canvas on every later draw.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

import group.cottrell.android.forms.data.questions.BarcodeQuestion;

public final class BarcodeOverlayView extends View {
    /**
     * Both colors are ARGB. The 0xAF alpha leaves the shade partly see-through, and 0xFF makes the
     * stroke fully opaque.
     */
    private static final int BACKGROUND_SHADE_COLOR = 0xAF000100;
    private static final int STROKE_COLOR = 0xFF005FFD;
    private Bitmap overlayBitmap;
    private Paint overlayPaint;
    private BarcodeQuestion question;

    public BarcodeOverlayView(BarcodeQuestion question, Context context) {
        super(context);
        this.question = question;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Deferred to the first draw because the view's size is only known after layout. The
        // bitmap is never rebuilt, so a later resize keeps the first overlay.
        if (overlayBitmap == null) {
            buildOverlay();
        }

        canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
    }

    private void buildOverlay() {
        overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        overlayPaint = new Paint();

        Canvas canvas = new Canvas(overlayBitmap);
        drawViewfinder(canvas);
    }

    private void drawViewfinder(Canvas canvas) {
        Rect filterArea = question.imageFilterArea(getWidth(), getHeight());
        canvas.save();
        // The DIFFERENCE clip excludes the filter area, so drawColor shades only its surroundings.
        // restore removes the clip before the outline is drawn.
        canvas.clipRect(filterArea, Region.Op.DIFFERENCE);
        canvas.drawColor(BACKGROUND_SHADE_COLOR);
        canvas.restore();

        drawViewFinderSquare(canvas, filterArea);
    }

    private void drawViewFinderSquare(Canvas canvas, Rect filterArea) {
        Paint rectPaint = new Paint(Paint.DITHER_FLAG);
        rectPaint.setStyle(Paint.Style.STROKE);
        // A stroke is centered on the rectangle's edge, so half of the 10-pixel width falls inside
        // the clear area.
        rectPaint.setStrokeWidth(10);
        rectPaint.setColor(STROKE_COLOR);

        canvas.drawRect(filterArea, rectPaint);
    }
}
