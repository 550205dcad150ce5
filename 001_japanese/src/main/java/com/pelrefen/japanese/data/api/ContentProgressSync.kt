/*
 * Keys progress by content type, id and dimension, with the state held as a raw Gson JsonObject
 * and the revision defaulting to zero.
 */
package com.pelrefen.japanese.data.api

import com.google.gson.JsonObject

data class ContentProgressSync(
    val content_type: String,
    val content_id: Long,
    val dimension: String,
    val state: JsonObject,
    val revision: Int = 0
)
