/*
 * Registers a broadcast receiver and passes an exported or not-exported flag only where the
 * platform defines one, so callers need no version check of their own.
 */
package com.garvivex.android.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a broadcast receiver with the export flag that Android 13 and later require.
 */
public class RegisterReceiverUtil {

    public static void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // Context.RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED exist from API 33 (TIRAMISU); on
        // older versions the exported argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
