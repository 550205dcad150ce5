/*
 * Report request body; content_id is nullable, while reported_user_id is always required.
 */
package com.pelrefen.japanese.data.api

data class SocialReportRequest(
    val content_type: String,
    val content_id: String?,
    val reported_user_id: String,
    val reason: String,
)
