package com.pelrefen.japanese.platform

/** 选中的图片抽象，只暴露字节 + 文件名。 */
class PickedImage(
    val bytes: ByteArray,
    /** 原文件名，可能为 null。*/
    val displayName: String?,
)
