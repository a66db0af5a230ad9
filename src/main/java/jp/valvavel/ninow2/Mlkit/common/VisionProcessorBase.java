/*
 * Wraps each input as an ML Kit InputImage and passes it to the subclass's detectInImage. The
 * Task's result is then delivered through listeners that run on the main executor. The processing
 * flag is set under the lock before the Task starts and cleared in the completion listener. While
 * it is set, camera frames that arrive are dropped. Once stopped is set, new detections are
 * refused and success callbacks still pending are skipped. An ImageProxy stays open until its Task
 * completes, because the InputImage reads the proxy's media image.
 */
package jp.valvavel.ninow2.Mlkit.common;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Runs a detector on each image, one at a time (frames that come while one is being detected are
 * dropped), and hands its result to onSuccess or onFailure on the main thread.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {
    /**
     * All three listeners run here, so onSuccess, onFailure and the flag reset always happen on
     * the main thread.
     */
    private final Executor main_executor;
    private boolean processing = false;
    private boolean stopped = false;

    protected VisionProcessorBase(Context context) {
        main_executor = ContextCompat.getMainExecutor(context);
    }

    @Override
    public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        // The bitmap is taken as upright (rotation 0). This path does not look at processing, so a
        // bitmap is detected even while a frame is in flight.
        detect(InputImage.fromBitmap(bitmap, 0), bitmap, null, graphicOverlay, null);
    }

    @Override
    public synchronized void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // A dropped buffer is just ignored; nothing is held that needs releasing.
        if (processing) return;
        detect(InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
                frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21), null, frameMetadata, graphicOverlay, null);
    }

    @Override
    @androidx.camera.core.ExperimentalGetImage
    public synchronized void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        // A dropped proxy must be closed here, because no completion listener will ever close it.
        // A proxy with no media image cannot be wrapped, so it is closed the same way.
        if (processing || image.getImage() == null) {
            image.close();
            return;
        }
        detect(InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()), null, null, graphicOverlay, image);
    }

    private synchronized void detect(InputImage image, Bitmap bitmap, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay, ImageProxy proxy) {
        if (stopped) return;
        // Set before the Task starts, so any frame that arrives while it runs is dropped by the
        // checks above.
        processing = true;
        detectInImage(image)
                .addOnSuccessListener(main_executor, results -> {
                    // stopped is checked again because stop() may come after the Task started.
                    if (!stopped) onSuccess(bitmap, results, frameMetadata, graphicOverlay);
                })
                .addOnFailureListener(main_executor, this::onFailure)
                .addOnCompleteListener(main_executor, task -> {
                    // The listener runs on the main thread, outside detect's lock, so the reset
                    // takes the lock itself.
                    synchronized (this) {
                        processing = false;
                    }
                    // Runs after both success and failure. The proxy is closed only now because
                    // the InputImage was reading its image until detection ended.
                    if (proxy != null) proxy.close();
                });
    }

    @Override
    public synchronized void stop() {
        // A Task already in flight is not cancelled. Its completion listener still clears
        // processing and closes its proxy.
        stopped = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    /** A frame's results; by default the same as onSuccess(results, graphicOverlay). */
    protected void onSuccess(Bitmap originalCameraImage, T results, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        onSuccess(results, graphicOverlay);
    }

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
