package com.pelrefen.japanese.service.announcement

/** 弹窗 / 收件箱按钮规格。action: save_qr / copy / deeplink / url / dismiss。 */
data class AnnouncementButton(
    val label: String = "",
    val action: String = AnnouncementAction.DISMISS,
    val value: String? = null,
)
