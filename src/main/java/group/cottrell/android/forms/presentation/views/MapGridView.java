/*
 * Computes the cell size and line width once at construction from the display density. onDraw then
 * draws vertical and horizontal lines at each whole multiple of the cell size, measured from the
 * top-left corner.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder for the map while the location is being fetched: a light background crossed by a
 * square grid of thin lines.
 */
public class MapGridView extends View {

  private static final int CELL_DP = 24;

  private final Paint linePaint = new Paint();
  private float cellSize;

  public MapGridView(Context context) {
    super(context);
    init();
  }

  public MapGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MapGridView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    float density = getResources().getDisplayMetrics().density;
    // Cell size in pixels: 24 dp at density 2.0 is 48 px.
    cellSize = CELL_DP * density;
    linePaint.setColor(Color.parseColor("#d0d0d0"));
    // Lines are at least 1 px wide, or one dp when that is wider.
    linePaint.setStrokeWidth(Math.max(1f, density));
    setBackgroundColor(Color.parseColor("#f2f2f2"));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    // Lines start one cell in and stop before the edge, so none falls on the borders: a 100 px
    // width with 48 px cells gets lines at 48 and 96.
    for (float x = cellSize; x < width; x += cellSize) {
      canvas.drawLine(x, 0, x, height, linePaint);
    }
    for (float y = cellSize; y < height; y += cellSize) {
      canvas.drawLine(0, y, width, y, linePaint);
    }
  }
}
