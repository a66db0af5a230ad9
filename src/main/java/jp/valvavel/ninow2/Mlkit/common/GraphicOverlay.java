/*
 * Keeps a list of Graphic objects and draws each one in onDraw. setImageSourceInfo stores the
 * image size and mirroring that translate uses to map image boxes to view boxes, scaling each axis
 * on its own. All access is synchronized on the overlay, so a detector thread can clear or add
 * while the UI thread draws. clear and setImageSourceInfo request a redraw with postInvalidate,
 * which works from any thread. add does not request one itself.
 */
package jp.valvavel.ninow2.Mlkit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws graphics given in the camera image's coordinates,
 * scaled to the view (and mirrored for the front camera).
 */
public class GraphicOverlay extends View {
    /**
     * Guarded by the overlay's lock. onDraw iterates the list under the same lock, so the list
     * never changes during a draw.
     */
    private final List<Graphic> graphics = new ArrayList<>();
    /**
     * 0 means the size is not known yet. translate then uses a scale of 1 on that axis.
     */
    private int image_width = 0;
    private int image_height = 0;
    private boolean flipped = false;

    /** One thing drawn on the overlay. */
    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A box in image coordinates, in the view's coordinates. */
        public RectF translate(RectF box) {
            return overlay.translate(box);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
    }

    /** The size of the images shown under the overlay, as the detector sees them upright. */
    public synchronized void setImageSourceInfo(int width, int height, boolean flipped) {
        this.image_width = width;
        this.image_height = height;
        this.flipped = flipped;
        postInvalidate();
    }

    synchronized RectF translate(RectF box) {
        // Each axis is scaled on its own, so the aspect ratio may change. For example, a 480-wide
        // image on a 1080-wide view gives scale_x 2.25, so a box left of 100 maps to 225.
        float scale_x = image_width > 0 ? (float) getWidth() / image_width : 1f;
        float scale_y = image_height > 0 ? (float) getHeight() / image_height : 1f;
        RectF out = new RectF(box.left * scale_x, box.top * scale_y, box.right * scale_x, box.bottom * scale_y);
        // Mirrors around the view's vertical centre and keeps left below right. With a view width
        // of 1080, the span 225..450 becomes 630..855.
        if (flipped) {
            // left is computed first because out.right is overwritten on the next line.
            float left = getWidth() - out.right;
            out.right = getWidth() - out.left;
            out.left = left;
        }
        return out;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
