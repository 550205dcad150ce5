/*
 * Holds the reply after a verification code is sent.
 */
package com.pelrefen.japanese.data.api

data class SendCodeResponse(
    val ok: Boolean = true,
    val expires_in: Int,
    val resend_interval: Int,
    val masked_target: String,
) {
    /**
     * These camelCase getters only re-expose the snake_case constructor fields under other names.
     */
    val expiresIn: Int get() = expires_in
    val resendInterval: Int get() = resend_interval
    val maskedTarget: String get() = masked_target
}
