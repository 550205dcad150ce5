/*
 * Purchase verification result, including the returned user and optional state and order.
 */
package com.pelrefen.japanese.data.api

data class GooglePlayVerifyResponse(
    val ok: Boolean,
    val is_pro: Boolean,
    val product_id: String,
    val purchase_state: Int?,
    val order_id: String?,
    val user: UserResponse
) {
    /**
     * Camel-case alias that returns is_pro unchanged.
     */
    val isPro: Boolean get() = is_pro
}
