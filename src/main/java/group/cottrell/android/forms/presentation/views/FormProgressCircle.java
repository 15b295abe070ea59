/*
 * Draws everything in onDraw from the current size and padding, so it scales to whatever size the
 * layout gives. The setters only store a value in a field or paint and call invalidate, and the
 * next draw picks it up. The ring and outline thicknesses are fixed fractions of the diameter,
 * which is the smaller of the padded width and height.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a percentage: a track, the progress arc over it from the top clockwise, a filled
 * inner circle and a thin line around that circle.
 */
public class FormProgressCircle extends View {

    /**
     * Ring stroke as a share of the diameter: a 100 px circle gets a 12 px ring.
     */
    private static final float RING_WIDTH_FRACTION = 0.12f;
    /**
     * Outline stroke as a share of the diameter; onDraw never lets it go below 1 px.
     */
    private static final float OUTLINE_WIDTH_FRACTION = 0.03f;

    private final Paint ringBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circleRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int progress;

    public FormProgressCircle(Context context) {
        super(context);
        init();
    }

    public FormProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringBackgroundPaint.setStyle(Paint.Style.STROKE);
        ringBackgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        innerCirclePaint.setStyle(Paint.Style.FILL);
        // The inner circle and its outline start transparent, so only the track and arc show until
        // their colours are set.
        innerCirclePaint.setColor(Color.TRANSPARENT);
        circleRingPaint.setStyle(Paint.Style.STROKE);
        circleRingPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Percent complete. Values outside 0..100 (for example from a NaN or infinite ratio) are
     * clamped.
     */
    public void setProgress(int percent) {
        // 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setInnerCircleColor(@ColorInt int color) {
        innerCirclePaint.setColor(color);
        invalidate();
    }

    public void setCircleRingColor(@ColorInt int color) {
        circleRingPaint.setColor(color);
        invalidate();
    }

    public void setRingBackgroundColor(@ColorInt int color) {
        ringBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(@ColorInt int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        // Nothing is drawn when the padding leaves no room.
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float ringWidth = diameter * RING_WIDTH_FRACTION;
        float outlineWidth = Math.max(1f, diameter * OUTLINE_WIDTH_FRACTION);

        // The ring's stroke is centred on its radius, so it is drawn half a stroke inside the edge.
        float ringRadius = (diameter - ringWidth) / 2f;
        ringBackgroundPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeWidth(ringWidth);
        arcBounds.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        canvas.drawCircle(cx, cy, ringRadius, ringBackgroundPaint);
        if (progress > 0) {
            // Starts at -90 degrees (12 o'clock) and sweeps clockwise. 25% gives a 90-degree sweep
            // and 100% a full circle; at 0 only the track shows.
            canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, progressPaint);
        }

        // For a 100 px diameter: ringWidth is 12, ringRadius is 44 and the outline is 3, so
        // innerRadius = 44 - 6 - 3 = 35 px.
        float innerRadius = ringRadius - ringWidth / 2f - outlineWidth;
        if (innerRadius > 0) {
            canvas.drawCircle(cx, cy, innerRadius, innerCirclePaint);
            // The outline is stroked on the same radius as the fill, so half its width lies over
            // the fill's edge.
            circleRingPaint.setStrokeWidth(outlineWidth);
            canvas.drawCircle(cx, cy, innerRadius, circleRingPaint);
        }
    }
}
