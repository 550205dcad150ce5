/*
 * Gson model of the content site's response wrapper `{success|ok, data, message}`. shadowCall reads
 * only data; a missing data field counts as a decoding failure there.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ShadowEnvelope<T>(
    @SerializedName("data") val data: T? = null,
)
