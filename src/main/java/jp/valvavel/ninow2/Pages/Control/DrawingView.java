/*
 * Draws red, round-capped finger strokes on top of whatever image the view shows, keeping each
 * stroke as a Path in the order it was begun. Touch events build the paths, onDraw paints them
 * over the image, and getViewBitmap paints the same paths into a separate bitmap without the
 * image. delete empties the list and redraws.
 */
package jp.valvavel.ninow2.Pages.Control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer over the photo that keeps the strokes drawn on it with a finger.
 */
public class DrawingView extends AppCompatImageView {
    /**
     * One Path per touch gesture, oldest first; only the last entry is ever extended.
     */
    private final List<Path> strokes = new ArrayList<>();
    /**
     * The same paint is used both on screen and in getViewBitmap, so the exported strokes match
     * what the user saw.
     */
    private final Paint paint = new Paint();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts a new stroke, so earlier strokes are never joined to
                // this one.
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                strokes.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up with no stroke begun is ignored and reported as unhandled.
                if (strokes.isEmpty()) return false;
                // The up point is also added, so a tap with no moves still gets a line from the
                // down point to the up point.
                strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as a cancel, leave the strokes as they are and are not
                // consumed.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the strokes appear above it.
        super.onDraw(canvas);
        for (Path path : strokes) canvas.drawPath(path, paint);
    }

    /** Clears the strokes. */
    public void delete() {
        strokes.clear();
        invalidate();
    }

    /** A new bitmap of the view's size holding the strokes, transparent elsewhere. */
    public Bitmap getViewBitmap() {
        // Before layout the width or height can be 0, which createBitmap rejects; clamping to 1
        // gives a 1x1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Path path : strokes) canvas.drawPath(path, paint);
        return bitmap;
    }
}
