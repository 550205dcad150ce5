/*
 * Reads why an admin API call failed: the reason and message of an HTTP error's JSON body
 * ({"reason", "message"} or {"detail"}), or the exception's own message for any other failure.
 */
package com.pelrefen.japanese.data.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.HttpException

data class ApiFailure(val reason: String?, val message: String?)

fun apiFailure(e: Throwable): ApiFailure {
    if (e !is HttpException) return ApiFailure(reason = null, message = e.message)
    val raw = runCatching { e.response()?.errorBody()?.string() ?: "" }.getOrDefault("")
    val obj = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    val detail = obj?.str("detail")
    return ApiFailure(
        reason = obj?.str("reason") ?: detail,
        message = obj?.str("message") ?: detail ?: e.message(),
    )
}

/** The server's message for a failed call when it gave one, else [fallback]. */
fun Throwable.apiMessage(fallback: String): String =
    apiFailure(this).message?.takeIf { it.isNotBlank() && this is HttpException && it != message() } ?: fallback
