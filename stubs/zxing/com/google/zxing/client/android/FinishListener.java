/*
 * Stand-in for ZXing's Android client class com.google.zxing.client.android.FinishListener
 * (not served as a package here). It holds only what CaptureActivity uses: a dialog click and
 * cancel listener that finishes the given activity.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  private final Activity activity;

  public FinishListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.activity.finish();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    this.activity.finish();
  }
}
