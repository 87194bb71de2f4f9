package com.garvivex.android.checkinapp.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.garvivex.android.checkinapp.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan loop of CaptureActivity on the main thread: it asks the camera for one preview
 * frame at a time, has a decode thread look for a barcode in it, and hands a found barcode to
 * CaptureActivity.handleDecode. When none is found it asks for the next frame.
 */
public final class CaptureActivityHandler extends Handler {

  private enum State {
    PREVIEW,
    SUCCESS,
    DONE
  }

  private final CaptureActivity activity;
  private final CameraManager camera_manager;
  private final HandlerThread decode_thread;
  private final Handler decode_handler;
  private State state;

  public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decode_formats,
                                Map<DecodeHintType, ?> base_hints, String character_set,
                                CameraManager camera_manager) {
    super(Looper.getMainLooper());
    this.activity = activity;
    this.camera_manager = camera_manager;

    // Null or empty formats leave MultiFormatReader on all the formats it knows.
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    if (base_hints != null) {
      hints.putAll(base_hints);
    }
    if (decode_formats != null && !decode_formats.isEmpty()) {
      hints.put(DecodeHintType.POSSIBLE_FORMATS, decode_formats);
    }
    if (character_set != null) {
      hints.put(DecodeHintType.CHARACTER_SET, character_set);
    }
    final MultiFormatReader reader = new MultiFormatReader();
    reader.setHints(hints);

    this.decode_thread = new HandlerThread("decode");
    this.decode_thread.start();
    this.decode_handler = new Handler(this.decode_thread.getLooper()) {
      @Override
      public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
          Result result = decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
          if (result != null) {
            CaptureActivityHandler.this.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
          } else {
            CaptureActivityHandler.this.sendEmptyMessage(R.id.decode_failed);
          }
        }
      }
    };

    this.restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.restart_preview) {
      this.restartPreviewAndDecode();
    } else if (message.what == R.id.decode_succeeded) {
      if (this.state == State.PREVIEW) {
        this.state = State.SUCCESS;
        this.activity.handleDecode((Result) message.obj, null, 1.0f);
      }
    } else if (message.what == R.id.decode_failed) {
      // Nothing found in that frame: decode the next one.
      if (this.state == State.PREVIEW) {
        this.camera_manager.requestPreviewFrame(this.decode_handler, R.id.decode);
      }
    }
  }

  /**
   * Stops the preview and the decode thread, waiting briefly for a decode in progress, and drops
   * any results still queued.
   */
  public void quitSynchronously() {
    this.state = State.DONE;
    this.camera_manager.stopPreview();
    this.decode_thread.quit();
    try {
      this.decode_thread.join(500L);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    this.removeMessages(R.id.decode_succeeded);
    this.removeMessages(R.id.decode_failed);
    this.removeMessages(R.id.restart_preview);
  }

  private void restartPreviewAndDecode() {
    if (this.state == State.DONE) {
      return;
    }
    this.state = State.PREVIEW;
    this.camera_manager.startPreview();
    this.camera_manager.requestPreviewFrame(this.decode_handler, R.id.decode);
    this.activity.drawViewfinder();
  }

  /**
   * Looks for a barcode in the luminance (Y) plane of an NV21 frame, which is its first
   * width * height bytes. Returns null when there is none.
   */
  private static Result decode(MultiFormatReader reader, byte[] data, int width, int height) {
    if (data == null || data.length < width * height) {
      return null;
    }
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    try {
      return reader.decodeWithState(bitmap);
    } catch (ReaderException e) {
      return null;
    } finally {
      reader.reset();
    }
  }
}
