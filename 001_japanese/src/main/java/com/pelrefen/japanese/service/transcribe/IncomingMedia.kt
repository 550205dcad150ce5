package com.pelrefen.japanese.service.transcribe

import java.io.File

/**
 * 平台「文件选择」返回、尚未落进入队区的一份文件。
 *
 *  - [displayName] 为所选文件的显示名；
 *  - [mimeType] 为其 MIME 类型，未知时为 `null`；
 *  - [copyTo] 把所选文件拷贝到给定的目标文件上。
 */
class IncomingMedia(
    val displayName: String,
    val mimeType: String?,
    val copyTo: (target: File) -> Unit,
)
