package com.pelrefen.japanese.ui.ai

import androidx.compose.ui.graphics.ImageBitmap

/** 一张已选的底图：展示用缩略图 + 上传用的载荷 */
data class PickedImage(
    val id: Long,
    val thumbnail: ImageBitmap,
    val payload: String,
)
