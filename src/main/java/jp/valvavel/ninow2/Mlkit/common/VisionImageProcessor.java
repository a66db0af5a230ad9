package jp.valvavel.ninow2.Mlkit.common;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

/** An interface to process the images with different vision detectors and custom image models. */
public interface VisionImageProcessor {

  /** Processes a bitmap image. */
  void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay);

  /** Processes ByteBuffer image data, e.g. used for Camera1 live image feed */
  void processByteBuffer(
          ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay)
          throws MlKitException;

  /** Processes ImageProxy image data, e.g. used for CameraX live image feed */
  void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay)
          throws MlKitException;

  /** Stops the underlying machine learning model and release resources. */
  void stop();
}
