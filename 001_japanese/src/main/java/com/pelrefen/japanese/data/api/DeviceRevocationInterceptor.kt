/*
 * Runs a callback when a response signals device revocation, and returns every response unchanged.
 */
package com.pelrefen.japanese.data.api

import okhttp3.Interceptor
import okhttp3.Response

class DeviceRevocationInterceptor(
    private val onDeviceRevoked: () -> Unit,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Peeks at most 2048 bytes, so the body stays readable downstream; a read failure gives an
        // empty string.
        val body = runCatching { response.peekBody(2048).string() }.getOrDefault("")
        if (DeviceRevocationDetector.isDeviceRevoked(response.code, body)) {
            onDeviceRevoked()
        }
        return response
    }
}
