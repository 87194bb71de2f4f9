/*
 * Builds and shows AlertDialogs from a caller's Context: a one-button notice, a confirm dialog
 * with an optional second button, and a fixed-text version prompt built on the confirm dialog.
 * Button actions are passed in as Runnables and run on click; each method returns right after
 * show() and keeps no state.
 */
package com.garvivex.android.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHandler {
  public static void showDialog(Context context, String title, String message, String buttonText) {
    showDialog(context, title, message, buttonText, null);
  }

  /**
   * The Runnable runs before dialog.cancel(), so it sees the dialog still open; a null Runnable
   * just closes it.
   */
  public static void showDialog(Context context, String title, String message, String buttonText, final Runnable clearRunnable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (clearRunnable != null) {
          clearRunnable.run();
        }
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  public static void showConfirmDialog(Context context, String title, String message,
                                       String positiveButtonText, String negativeButtonText,
                                       final Runnable positive_action, final Runnable negative_action,
                                       boolean cancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        positive_action.run();
      }
    });

    // When cancelable is false, only the positive button is added and setCancelable is left at the
    // builder's default. On the negative button the dialog is cancelled before negative_action
    // runs.
    if (cancelable) {
      builder.setCancelable(cancelable);
      builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          negative_action.run();
        }
      });
    }
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * hasCancelButton maps to cancelable, so false leaves only the "Update Now" button.
   */
  public static void showVersionDialog(Context context, String message, boolean hasCancelButton, Runnable updateAction, Runnable cancelAction) {
    showConfirmDialog(context, "Version Error", message, "Update Now", "Later", updateAction, cancelAction, hasCancelButton);
  }
}
