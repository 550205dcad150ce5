/*
 * Holds one announcement or maintenance notice. Every constructor parameter has a default, so a
 * payload can omit fields, and SerializedName maps the snake_case JSON keys. The getters derive
 * the kind check and non-null rule objects.
 */
package com.pelrefen.japanese.service.announcement

import com.google.gson.annotations.SerializedName

/** 一条公告 / 维护通知。 */
data class Announcement(
    val id: String = "",
    val revision: Int = 0,
    val kind: String = "notice",
    val style: String = "inbox",
    val tag: String? = null,
    val title: String = "",
    val body: String = "",
    @SerializedName("image_url") val imageUrl: String? = null,
    val qr: AnnouncementQr? = null,
    val primary: AnnouncementButton? = null,
    val secondary: AnnouncementButton? = null,
    @SerializedName("show_never_remind") val showNeverRemind: Boolean = true,
    val priority: Int = 0,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    val frequency: AnnouncementFrequency? = null,
    @SerializedName("client_rules") val clientRules: AnnouncementClientRules? = null,
) {
    /**
     * Only the exact, case-sensitive kind "maintenance" counts; any other value, including the
     * default "notice", is not maintenance.
     */
    val isMaintenance: Boolean get() = kind == "maintenance"

    /** 频控字段的非空 getter（缺失时取 DTO 默认值）。 */
    val freq: AnnouncementFrequency get() = frequency ?: AnnouncementFrequency()
    /**
     * Like freq, this builds a fresh default instance on every read when client_rules is absent,
     * so callers never handle null.
     */
    val rules: AnnouncementClientRules get() = clientRules ?: AnnouncementClientRules()

    /** 正文首个非空行（去首尾空白）。 */
    val bodyFirstLine: String
        get() = body.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
}
