/*
 * A sealed hierarchy of API failures, so callers can match every kind in an exhaustive when. Only
 * Server and QuotaExhausted carry extra data: the status code and a reason.
 */
package com.pelrefen.japanese.data.listen

sealed class ShadowApiException(message: String) : Exception(message) {
    class Network(message: String) : ShadowApiException(message)
    class Decoding(message: String) : ShadowApiException(message)
    /**
     * code holds the server-side status code.
     */
    class Server(val code: Int, message: String) : ShadowApiException(message)

    /** 额度耗尽。 */
    class QuotaExhausted(
        /** 耗尽原因标识。 */
        val reason: String,
        message: String,
    ) : ShadowApiException(message)

    /** 服务忙。 */
    class Busy(message: String) : ShadowApiException(message)

    /** 需要会员。 */
    class MemberRequired(message: String) : ShadowApiException(message)

    /** 内容暂不可用。 */
    class Unavailable : ShadowApiException("内容暂不可用")

    class LoginRequired(message: String) : ShadowApiException(message)
}
