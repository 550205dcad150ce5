/*
 * Pairs a product identifier with its purchase token for verification.
 */
package com.pelrefen.japanese.data.api

data class GooglePlayVerifyRequest(
    val product_id: String,
    val purchase_token: String
)
