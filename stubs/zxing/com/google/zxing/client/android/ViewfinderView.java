/*
 * Stand-in for ZXing's Android client class com.google.zxing.client.android.ViewfinderView
 * (not served as a package here). It holds only what the app uses: a view, inflated from a
 * layout, that draws the camera manager's framing rectangle over the preview.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

public final class ViewfinderView extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private CameraManager camera_manager;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setColor(Color.WHITE);
    this.paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
  }

  public void setCameraManager(CameraManager camera_manager) {
    this.camera_manager = camera_manager;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (this.camera_manager == null) {
      return;
    }
    Rect frame = this.camera_manager.getFramingRect();
    if (frame != null) {
      canvas.drawRect(frame, this.paint);
    }
  }

  public void drawViewfinder() {
    invalidate();
  }
}
