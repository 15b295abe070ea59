package group.cottrell.android.forms.presentation.viewmodels;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of a drawing: its path and the paint it was drawn with.
 */
public class DrawingPath {
    private final Path path = new Path();
    private Paint paint;

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }
}
