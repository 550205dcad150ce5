/*
 * Decides whether an HTTP reply means the device was revoked.
 */
package com.pelrefen.japanese.data.api

import com.google.gson.JsonParser

object DeviceRevocationDetector {
    fun isDeviceRevoked(statusCode: Int, body: String): Boolean {
        if (statusCode != 401) return false
        // Malformed JSON, a non-object body or a non-string detail all yield false rather than
        // throwing.
        return runCatching {
            JsonParser.parseString(body)
                .asJsonObject
                .get("detail")
                ?.asString == "device_revoked"
        }.getOrDefault(false)
    }
}
