/*
 * A freehand drawing surface. Touches are recorded as DrawingPath strokes, each holding its own
 * copy of the paint, and onDraw replays every stroke onto an off-screen ARGB_8888 bitmap before
 * copying that bitmap to the screen. The bitmap, its canvas, the paint, the stroke list and the
 * dirty rectangle are all built together by createTouchCanvas on the first touch, color or eraser
 * change, or laid-out background, so the view must already have a nonzero size by then. clear
 * drops them, and the next such call rebuilds them blank. A background given before layout is held
 * and applied on a later draw.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import group.cottrell.android.forms.presentation.viewmodels.DrawingPath;
import group.cottrell.android.forms.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawingCaptureView extends View {

  public static final int INITIAL_LINE_COLOR = Color.BLACK;
  public static final int BACKGROUND_COLOR = Color.WHITE;
  public static final float PEN_WIDTH = 8f;
  public static final float ERASER_WIDTH = 40f;

  /**
   * Read only when createTouchCanvas builds the paint, so a change takes effect after the next
   * clear and rebuild.
   */
  private float initialTouchWidth = PEN_WIDTH;
  private boolean isBlank = true; //no drawing, erasing or background set since clear
  private Bitmap bitmap;
  private Canvas touchCanvas;
  private Paint touchPaint;
  private List<DrawingPath> drawingPaths;
  private RectF invalidateRect;
  /**
   * Previous touch point; -1 marks that no stroke is in progress, which continueDrawing treats as
   * a cue to start a new path.
   */
  private float lastX, lastY;
  private DrawingPath currentPath;

  /**
   * Background received while the view had no usable size, kept until onDraw can apply it and
   * reset to null once drawn.
   */
  private Bitmap newBackground;
  private int newBackgroundExifOrientation;

  /**
   * Constructor, standard as required
   *
   * @param context Application Context
   */
  public DrawingCaptureView(final Context context) {
    super(context);
  }

  /**
   * Constructor, standard as required
   *
   * @param context Application Context
   * @param attrs   Layout attributes from layout
   */
  public DrawingCaptureView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor, standard as required
   *
   * @param context      Application Context
   * @param attrs        Layout attributes from layout
   * @param defStyleAttr Default style attribute
   */
  public DrawingCaptureView(final Context context, final AttributeSet attrs,
                            final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Clear the drawing
   */
  public void clear() {
    // Nulling bitmap and touchCanvas lets createTouchCanvas pass its assertion and allocate a
    // fresh white bitmap; since the paint is rebuilt there too, a color set earlier with
    // setDrawing falls back to black.
    bitmap = null;
    touchCanvas = null;
    isBlank = true;
    currentPath = null;
    if (drawingPaths != null) {
      drawingPaths.clear();
    }
    this.invalidate();
  }

  public boolean isBlank() {
    return isBlank;
  }

  /**
   * @return the bitmap currently associated with the view
   */
  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * Set the drawing color.
   *
   * @param color The color to use, as an ARGB int value.
   */
  public void setDrawing(final int color) {
    // touchPaint exists only after createTouchCanvas; the new color affects strokes begun later,
    // because each stroke copies the paint on ACTION_DOWN.
    if (touchCanvas == null) {
      this.createTouchCanvas();
    }

    touchPaint.setColor(color);
    touchPaint.setStrokeWidth(PEN_WIDTH);
    touchPaint.setAntiAlias(true);
  }


  /**
   * Set the erasing state.
   */
  public void setErasing() {
    if (touchCanvas == null) {
      this.createTouchCanvas();
    }

    // Erasing paints the background white with a wider stroke rather than removing pixels, so
    // erased parts of a background image turn white.
    touchPaint.setColor(BACKGROUND_COLOR);
    touchPaint.setStrokeWidth(ERASER_WIDTH);
    touchPaint.setAntiAlias(true);
  }

  public void setInitialTouchWidth(float initialTouchWidth) {
    this.initialTouchWidth = initialTouchWidth;
  }

  /**
   * Set the background of this view to the specified bitmap
   *
   * @param bg The bitmap to be used as the background
   */
  public void setBackground(final Bitmap bg, final int exifOrientation) {
    if (bg != null) {
      // Width and height must both exceed 1; the image is drawn straight into the bitmap, scaled
      // and rotated to the bitmap's size by the matrix built from the EXIF orientation.
      if (getWidth() > 1 && getHeight() > 1) {
        if (touchCanvas == null) {
          createTouchCanvas();
        }

        Matrix reorientationMatrix = ImageCapture.reorientationMatrix(exifOrientation, bg.getWidth(), bg.getHeight(),
            bitmap.getWidth(), bitmap.getHeight());
        touchCanvas.drawBitmap(bg, reorientationMatrix, null);
        this.invalidate();
        isBlank = false;
        newBackground = null;
        newBackgroundExifOrientation = 0;
      } else {
        // View not laid out yet; apply on the next draw
        this.newBackground = bg;
        this.newBackgroundExifOrientation = exifOrientation;
      }
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // A pending background with no canvas yet goes through setBackground, which builds the canvas
    // once the view has a size.
    if (touchCanvas == null && newBackground != null) {
      setBackground(newBackground, newBackgroundExifOrientation);
    }

    if (touchCanvas != null) {
      // A pending background is applied here when the canvas already existed; setBackground resets
      // newBackground on success, so it is drawn once.
      if(newBackground != null) {
        setBackground(newBackground, newBackgroundExifOrientation);
      }

      if (bitmap == null) {
        touchCanvas.drawColor(BACKGROUND_COLOR);
      } else {
        touchCanvas.drawBitmap(bitmap, 0, 0, null);
      }

      // Every stored stroke is replayed in order on each draw, so an eraser stroke covers earlier
      // pen strokes and the work grows with the number of strokes.
      if (drawingPaths != null && !drawingPaths.isEmpty()) {
        for(DrawingPath drawingPath : drawingPaths) {
          touchCanvas.drawPath(drawingPath.getPath(), drawingPath.getPaint());
        }
      }

      canvas.drawBitmap(bitmap, 0, 0, null);
    }
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
   }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // The first touch builds the canvas, so strokes can begin without a prior setDrawing call.
    if (touchCanvas == null) {
      this.createTouchCanvas();
    }

    final int action = event.getAction();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        startDrawing(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        // Points batched since the previous event are each appended to the stroke and widen the
        // dirty rectangle before the final point is added.
        final int curHistSize = event.getHistorySize();

        for (int i = 0; i < curHistSize; i++) {
          final float x1 = event.getHistoricalX(i);
          final float y1 = event.getHistoricalY(i);
          if (x1 < invalidateRect.left) {
            invalidateRect.left = x1;
          } else if (x1 > invalidateRect.right) {
            invalidateRect.right = x1;
          }
          if (y1 < invalidateRect.top) {
            invalidateRect.top = y1;
          } else if (y1 > invalidateRect.bottom) {
            invalidateRect.bottom = y1;
          }

          continueDrawing(x1, y1);
          this.invalidateView();
        }

        // lastX/lastY still hold the previous point, so the rectangle spans the new segment.
        // For example, from (90, 40) to (100, 50) it becomes 90..100 by 40..50.
        cleanDirtyRegion(event.getX(), event.getY());
        continueDrawing(event.getX(), event.getY());
        break;
      default:
        // Any other action, such as ACTION_CANCEL, ends the stroke, so the next move starts a new
        // path.
        stopDrawing(event.getX(), event.getY());
    }

    // Set on every touch event, including a lone ACTION_DOWN.
    isBlank = false;
    this.invalidateView();

    return true;
  }

  /**
   * Example: a rectangle of 90..100 by 40..50 with pen width 8 invalidates 66..124 by 16..74.
   */
  public void invalidateView() {
    // Dirty region widened by three stroke widths on each side
    invalidate(
        (int) (invalidateRect.left - touchPaint.getStrokeWidth() * 3),
        (int) (invalidateRect.top - touchPaint.getStrokeWidth() * 3),
        (int) (invalidateRect.right + touchPaint.getStrokeWidth() * 3),
        (int) (invalidateRect.bottom + touchPaint.getStrokeWidth() * 3));
  }

  private void createTouchCanvas() {
    // Bitmaps
    Utils.assertTrue(bitmap == null && this.touchCanvas == null);
    drawingPaths = new ArrayList<>();
    // A blank bitmap is made, a mutable copy kept for drawing, and the first one recycled.
    final Bitmap tb = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    bitmap = tb.copy(Bitmap.Config.ARGB_8888, true);
    tb.recycle();
    touchCanvas = new Canvas(bitmap);
    touchCanvas.drawColor(BACKGROUND_COLOR); // Set white background

    touchPaint = new Paint();
    touchPaint.setColor(INITIAL_LINE_COLOR);
    touchPaint.setStrokeWidth(initialTouchWidth);
    touchPaint.setStrokeCap(Paint.Cap.ROUND);
    touchPaint.setStyle(Paint.Style.STROKE);
    touchPaint.setStrokeJoin(Paint.Join.ROUND);
    touchPaint.setAntiAlias(true);

    currentPath = new DrawingPath();
    invalidateRect = new RectF();
    lastX = -1;
    lastY = -1;
  }

  /**
   * Each stroke gets its own Paint copy, so later color or width changes leave earlier strokes
   * unchanged when they are replayed.
   */
  private void startDrawing(float x, float y) {
    currentPath = new DrawingPath();
    currentPath.getPath().moveTo(x, y);
    lastX = x;
    lastY = y;

    currentPath.setPaint(new Paint(touchPaint));
    drawingPaths.add(currentPath);
  }

  private void continueDrawing(float x1, float y1) {
    // Any negative last coordinate, including a real touch left of or above the view, makes this
    // point begin a new path.
    if (lastX < 0 || lastY < 0) {
      startDrawing(x1, y1);
    } else {
      currentPath.getPath().lineTo(x1, y1);
      lastX = x1;
      lastY = y1;
    }
  }

  private void stopDrawing(float x, float y) {
    lastX = -1;
    lastY = -1;
  }

  /**
   * Replaces, rather than extends, the dirty rectangle with the box around the last point and the
   * new one.
   */
  private void cleanDirtyRegion(float x, float y) {
    invalidateRect.left = Math.min(lastX, x);
    invalidateRect.right = Math.max(lastX, x);
    invalidateRect.top = Math.min(lastY, y);
    invalidateRect.bottom = Math.max(lastY, y);
  }
}
