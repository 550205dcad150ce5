/*
 * Turns suspend network calls into results or a single ShadowApiException type, so callers never
 * see raw Retrofit, IO or Gson errors. shadowCall runs the block through shadowPlainCall, then
 * unwraps the envelope's data. HTTP failures other than 404, and network failures, record a short
 * description in ShadowApiClient.lastFailure before the mapped exception is thrown.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import okhttp3.Request
import retrofit2.HttpException
import java.io.IOException

/** 把 `{success,data}` 包裹拆开取出 `data`；缺 `data` 视为解析失败。 */
suspend fun <T> shadowCall(block: suspend () -> ShadowEnvelope<T>): T {
    val env = shadowPlainCall(block)
    // A missing data field counts as a decoding failure even when the HTTP call itself succeeded.
    return env.data ?: throw ShadowApiException.Decoding("响应里没有 data 字段")
}

/** 忽略 `success`，只做 HTTP 错误 / 网络异常 / 解析异常的统一语义化；404 不进 last_failure。 */
suspend fun <T> shadowPlainCall(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: HttpException) {
        // A 404 still maps to Unavailable below, but it is never recorded as the last failure.
        if (e.code() != 404) {
            val req = e.response()?.raw()?.request
            recordFailure(req, e.code())
        }
        throw mapHttpError(e)
    } catch (e: IOException) {
        // Only the exception's class name is recorded, not its message.
        ShadowApiClient.lastFailure = "network: ${e.javaClass.simpleName}"
        throw ShadowApiException.Network(e.message ?: "网络错误")
    } catch (e: JsonParseException) {
        throw ShadowApiException.Decoding(e.message ?: "数据解析失败")
    }
}

private fun recordFailure(request: Request?, status: Int) {
    val method = request?.method ?: "?"
    val path = request?.url?.encodedPath ?: "?"
    // A POST answered with 500 is recorded as "POST <path> → 500"; with no request, both method
    // and path become "?".
    ShadowApiClient.lastFailure = "$method $path → $status"
}

/** body 的 message / reason → 语义化 [ShadowApiException]。 */
private fun mapHttpError(e: HttpException): ShadowApiException {
    // Each read is wrapped in runCatching, so an unreadable or non-JSON error body leaves message
    // and reason empty instead of throwing a second exception.
    val raw = runCatching { e.response()?.errorBody()?.string() ?: "" }.getOrDefault("")
    val obj = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
    // "message" wins over "error", and values that are not JSON primitives are ignored.
    val message = runCatching { obj?.str("message") ?: obj?.str("error") }.getOrNull() ?: ""
    val reason = runCatching { obj?.str("reason") }.getOrNull() ?: ""

    return when (e.code()) {
        401 -> ShadowApiException.LoginRequired(message.ifEmpty { "登录后可继续阅读" })
        // A 403 with a non-empty reason means quota exhausted; without one it means membership is
        // required.
        403 -> if (reason.isNotEmpty()) {
            ShadowApiException.QuotaExhausted(reason, message.ifEmpty { "今天的额度用完了" })
        } else {
            ShadowApiException.MemberRequired(message.ifEmpty { "该内容需要开通后阅读" })
        }
        404 -> ShadowApiException.Unavailable()
        429 -> ShadowApiException.Busy(message.ifEmpty { "请求太频繁了，稍后再试" })
        else -> ShadowApiException.Server(
            e.code(), message.ifEmpty { "请求失败（${e.code()}）" }
        )
    }
}
