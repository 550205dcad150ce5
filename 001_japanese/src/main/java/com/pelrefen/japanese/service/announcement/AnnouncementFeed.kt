/*
 * Server feed payload: an optional server time string and the announcement list, which defaults to
 * empty.
 */
package com.pelrefen.japanese.service.announcement

import com.google.gson.annotations.SerializedName

data class AnnouncementFeed(
    @SerializedName("server_time") val serverTime: String? = null,
    val items: List<Announcement> = emptyList(),
)
