/*
 * Stand-in for ZXing's Android client class com.google.zxing.client.android.camera.CameraManager
 * (not served as a package here). It holds only what CaptureActivity, CaptureActivityHandler and
 * ViewfinderView use, over android.hardware.Camera: open on a SurfaceHolder, preview start/stop,
 * close, torch, one preview frame on request, and the framing rectangle.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraManager {

  private final Context context;
  public Camera camera;
  private boolean previewing;

  public CameraManager(Context context) {
    this.context = context;
  }

  /**
   * Opens the camera (once) and shows its preview on the given surface.
   */
  public synchronized void openDriver(SurfaceHolder holder) throws IOException {
    if (this.camera == null) {
      Camera opened = Camera.open();
      if (opened == null) {
        throw new IOException("No camera could be opened");
      }
      this.camera = opened;
    }
    this.camera.setPreviewDisplay(holder);
  }

  public synchronized boolean isOpen() {
    return this.camera != null;
  }

  public synchronized void closeDriver() {
    if (this.camera != null) {
      this.camera.release();
      this.camera = null;
      this.previewing = false;
    }
  }

  public synchronized void startPreview() {
    if (this.camera != null && !this.previewing) {
      this.camera.startPreview();
      this.previewing = true;
    }
  }

  public synchronized void stopPreview() {
    if (this.camera != null && this.previewing) {
      this.camera.setOneShotPreviewCallback(null);
      this.camera.stopPreview();
      this.previewing = false;
    }
  }

  /**
   * Turns the torch on or off, when the camera supports that flash mode.
   */
  public synchronized void setTorch(boolean on) {
    if (this.camera == null) {
      return;
    }
    Camera.Parameters parameters = this.camera.getParameters();
    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    List<String> modes = parameters.getSupportedFlashModes();
    if (modes != null && modes.contains(mode)) {
      parameters.setFlashMode(mode);
      this.camera.setParameters(parameters);
    }
  }

  /**
   * Sends the next preview frame, once, to the handler as a message with the given what: obj is
   * the frame's bytes (NV21), arg1 and arg2 the preview width and height.
   */
  public synchronized void requestPreviewFrame(final Handler handler, final int what) {
    if (this.camera == null || !this.previewing) {
      return;
    }
    this.camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera frame_camera) {
        Camera.Size size = frame_camera.getParameters().getPreviewSize();
        handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
      }
    });
  }

  /**
   * The square, centred on the screen, where the user should place the barcode.
   */
  public Rect getFramingRect() {
    DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
    int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
    int left = (metrics.widthPixels - side) / 2;
    int top = (metrics.heightPixels - side) / 2;
    return new Rect(left, top, left + side, top + side);
  }
}
