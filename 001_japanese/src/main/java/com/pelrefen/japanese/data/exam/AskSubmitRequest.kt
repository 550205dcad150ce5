/*
 * AskRepository.submit wraps its text and image strings in this request body.
 */
package com.pelrefen.japanese.data.exam

data class AskSubmitRequest(
    val text: String,
    val images: List<String>,
)
