/*
 * Draws a scanning overlay: the area outside a centred square is shaded and the square gets a
 * stroked border. The overlay is rendered once into an offscreen bitmap on the first onDraw, at
 * the view's size at that moment, and that bitmap is reused for every later draw.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

public class QrCodeView extends View {

    private static final int BACKGROUND_SHADE_COLOR = 0xAF_00_01_00;
    private static final int STROKE_COLOR = 0xFF_00_5F_FD;

    private Bitmap overlayBitmap;
    private Paint overlayPaint;

    public QrCodeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap == null) {
            buildOverlay();
        }
        canvas.drawBitmap(overlayBitmap, 0f, 0f, overlayPaint);
    }

    private void buildOverlay() {
        overlayBitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        overlayPaint = new Paint();

        Canvas overlayCanvas = new Canvas(overlayBitmap);
        drawViewfinder(overlayCanvas);
    }

    private void drawViewfinder(Canvas canvas) {
        Rect framingRect = twoDImageFilterArea(getWidth(), getHeight());

        // Save and restore keep the DIFFERENCE clip away from the border draw; without them, the
        // part of the stroke lying inside the square would be clipped off.
        canvas.save();

        // clip the filter frame so we can place an image inside
        canvas.clipRect(framingRect, Region.Op.DIFFERENCE);

        canvas.drawColor(BACKGROUND_SHADE_COLOR);

        canvas.restore();

        drawViewFinderSquare(canvas, framingRect);
    }

    private void drawViewFinderSquare(Canvas canvas, Rect framingRect) {
        Paint borderLinePaint;
        borderLinePaint = new Paint(Paint.DITHER_FLAG);
        borderLinePaint.setStyle(Paint.Style.STROKE);
        // The 10 px stroke is centred on the rectangle's edges, so it reaches 5 px inside and 5 px
        // outside the frame.
        borderLinePaint.setStrokeWidth(10);
        borderLinePaint.setColor(STROKE_COLOR);

        canvas.drawRect(framingRect, borderLinePaint);
    }

    private Rect twoDImageFilterArea(int canvasWidth, int canvasHeight) {

        // The square's side is 90% of the shorter edge and the square is centred; for example,
        // 1080x1920 gives a side of 972, so left 54, top 474, right 1026 and bottom 1446.
        int overlayLength = Math.min(canvasWidth, canvasHeight) * 9 / 10;

        // define filter rectangle under this view
        int left = (canvasWidth - overlayLength) / 2;
        int top = (canvasHeight - overlayLength) / 2;
        int right = left + overlayLength;
        int bottom = top + overlayLength;

        return new Rect(left, top, right, bottom);
    }
}
