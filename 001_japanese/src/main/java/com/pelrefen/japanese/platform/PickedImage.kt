package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable

/** 选中的图片抽象，只暴露字节 + 文件名。 */
class PickedImage(
    val bytes: ByteArray,
    /** 原文件名，可能为 null。*/
    val displayName: String?,
)

/** 返回打开系统图片选择器的 lambda；取消时回调 null。 */
@Composable
expect fun rememberImagePicker(onPicked: (PickedImage?) -> Unit): () -> Unit

/** 返回拍照 lambda；平台没有相机时为 null。 */
@Composable
expect fun rememberImageCapture(onCaptured: (PickedImage?) -> Unit, onDenied: () -> Unit): (() -> Unit)?
