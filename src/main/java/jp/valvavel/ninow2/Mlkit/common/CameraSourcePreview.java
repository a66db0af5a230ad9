/*
 * Starts a CameraSource on the child SurfaceView only once two things have both happened, in
 * either order: start() has been called and the surface has been created. The flags start_wanted
 * and surface_ready each record one half. Both start() and surfaceCreated end in startIfReady,
 * which starts the camera only when both flags are set. stop() clears the wish and stops the
 * source, so a surface created later does not restart it.
 */
package jp.valvavel.ninow2.Mlkit.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import jp.valvavel.ninow2.Common.OperationLog;

/** Holds the surface that shows the camera's preview; the camera starts once the surface exists. */
public class CameraSourcePreview extends ViewGroup {
    /**
     * The only child view. onLayout stretches it over the whole of this view, and its holder is
     * what the camera draws into.
     */
    private final SurfaceView surface;
    /**
     * Set by the holder callback. It turns false again when the surface is destroyed, so a later
     * start() waits for the next surfaceCreated.
     */
    private boolean surface_ready = false;
    /**
     * Remembers that start() was called, so that a surface created after it can still start the
     * camera.
     */
    private boolean start_wanted = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surface_ready = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // surfaceCreated cannot throw IOException, so a camera start that fails on
                    // this path is only logged; the caller of start() never hears of it.
                    OperationLog.getInstance().exception(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared here. The camera itself is stopped by stop().
                surface_ready = false;
            }
        });
        addView(surface);
    }

    /**
     * The camera starts right away if the surface already exists, and only then can the
     * IOException reach this caller. Otherwise the start is deferred to surfaceCreated.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        start_wanted = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the wish first keeps a later surfaceCreated from starting the camera again.
        start_wanted = false;
        if (cameraSource != null) cameraSource.stop();
    }

    private void startIfReady() throws IOException {
        // All three must hold. For example, a start() before the surface exists passes here with
        // surface_ready false and does nothing; the later surfaceCreated then passes the check.
        if (start_wanted && surface_ready && cameraSource != null) {
            cameraSource.start(surface.getHolder());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view. So a view laid out from x 10 to 410
            // gives each child the span 0 to 400.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
