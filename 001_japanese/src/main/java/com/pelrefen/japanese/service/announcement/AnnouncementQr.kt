package com.pelrefen.japanese.service.announcement

import com.google.gson.annotations.SerializedName

/** Optional QR block of an announcement. */
data class AnnouncementQr(
    val payload: String? = null,
    @SerializedName("image_url")
    val imageUrl: String? = null,
    val caption: String? = null,
)
