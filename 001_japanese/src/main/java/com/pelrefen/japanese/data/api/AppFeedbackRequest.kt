/*
 * Body for submitFeedback. The nullable fields may stay empty when the user is signed out.
 */
package com.pelrefen.japanese.data.api

data class AppFeedbackRequest(
    val type: String,
    val content: String,
    val user_id: String?,
    val app_version: String?,
    val device_model: String?,
    val contact_email: String? = null
)
