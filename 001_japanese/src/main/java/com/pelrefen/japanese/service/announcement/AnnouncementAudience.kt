package com.pelrefen.japanese.service.announcement

/** 公告目标人群的事实数据。 */
data class AnnouncementAudience(
    val installDays: Int,
    val studyDays: Int,
    val level: String?,
    val previousAppOpenAt: Long?,
    val installId: String,
)
