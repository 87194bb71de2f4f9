/*
 * Callback for one request: a result on success, a nullable error otherwise.
 */
package com.garvivex.android.common.server

interface RequestListener<T> {
    fun onRequestSuccess(result: T)
    fun onRequestFailure(ex: Throwable?)
}
