package jp.valvavel.ninow2.Mlkit.common;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.mlkit.common.MlKitException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import jp.valvavel.ninow2.Common.OperationLog;

/**
 * The camera (android.hardware.Camera) shown in a preview surface, each preview frame handed to the
 * frame processor. Facing takes effect at the next start; zoom and torch at once.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // 希望するプレビューの大きさ
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private int facing = CAMERA_FACING_BACK;
    private int rotation;
    private Camera.Size size;
    private VisionImageProcessor frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
    }

    public synchronized void setFacing(int facing) {
        this.facing = facing;
    }

    public synchronized void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        if (frameProcessor != null) frameProcessor.stop();
        frameProcessor = processor;
    }

    /** Opens the camera of the chosen facing and shows its preview in the surface. */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) return;
        int id = cameraId();
        camera = Camera.open(id);
        if (camera == null) throw new IOException("no camera");
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 90 * displayRotation();
        rotation = facing == CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(facing == CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);

        Camera.Parameters parameters = camera.getParameters();
        size = previewSize(parameters.getSupportedPreviewSizes());
        if (size != null) parameters.setPreviewSize(size.width, size.height);
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        size = camera.getParameters().getPreviewSize();
        boolean upright = rotation == 90 || rotation == 270;
        graphicOverlay.setImageSourceInfo(upright ? size.height : size.width, upright ? size.width : size.height,
                facing == CAMERA_FACING_FRONT);

        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback((data, cam) -> processFrame(data));
        camera.startPreview();
    }

    public synchronized void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public synchronized void release() {
        stop();
        if (frameProcessor != null) frameProcessor.stop();
    }

    /** Zooms to the ratio (1 = none) or the nearest that the camera has; false when it can't zoom. */
    public synchronized boolean setZoom(float ratio) {
        if (camera == null) return false;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) return false;
        List<Integer> ratios = parameters.getZoomRatios();
        int zoom = 0;
        while (zoom < parameters.getMaxZoom() && ratios.get(zoom) < ratio * 100) zoom++;
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
        return true;
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes == null || !modes.contains(mode)) return;
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    private synchronized void processFrame(byte[] data) {
        if (frameProcessor == null || size == null) return;
        try {
            frameProcessor.processByteBuffer(ByteBuffer.wrap(data),
                    new FrameMetadata.Builder().setWidth(size.width).setHeight(size.height).setRotation(rotation).build(),
                    graphicOverlay);
        } catch (MlKitException e) {
            OperationLog.getInstance().exception(e);
        }
    }

    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        throw new IOException("no camera facing " + facing);
    }

    private int displayRotation() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 1;
            case Surface.ROTATION_180: return 2;
            case Surface.ROTATION_270: return 3;
            default: return 0;
        }
    }

    /** The supported size nearest the wanted one. */
    private static Camera.Size previewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size s : sizes == null ? java.util.Collections.<Camera.Size>emptyList() : sizes) {
            if (best == null || Math.abs(s.width - PREVIEW_WIDTH) + Math.abs(s.height - PREVIEW_HEIGHT)
                    < Math.abs(best.width - PREVIEW_WIDTH) + Math.abs(best.height - PREVIEW_HEIGHT)) {
                best = s;
            }
        }
        return best;
    }
}
