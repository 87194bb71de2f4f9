/*
 * Answers whether an active network exists and reports itself connected, by asking the system
 * connectivity service on each call; nothing is cached between calls.
 */
package com.garvivex.android.common.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection now.
 */
object CheckNetworkUtil {

    fun isNetworkActive(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // With no active network the result is false rather than a null dereference.
        return networkInfo != null && networkInfo.isConnected
    }
}
