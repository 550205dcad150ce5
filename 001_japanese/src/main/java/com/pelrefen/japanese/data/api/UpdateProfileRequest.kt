/*
 * Profile update fields; each defaults to null when omitted.
 */
package com.pelrefen.japanese.data.api

data class UpdateProfileRequest(
    val display_name: String? = null,
    val avatar_url: String? = null,
)
