package com.pelrefen.japanese.service.announcement

import com.google.gson.annotations.SerializedName

/** 服务器下发的客户端规则。 */
data class AnnouncementClientRules(
    @SerializedName("new_user_max_days") val newUserMaxDays: Int? = null,
    @SerializedName("old_user_min_days") val oldUserMinDays: Int? = null,
    @SerializedName("min_study_days") val minStudyDays: Int? = null,
    val levels: List<String>? = null,
    @SerializedName("inactive_min_days") val inactiveMinDays: Int? = null,
    @SerializedName("rollout_percent") val rolloutPercent: Int? = null,
)
