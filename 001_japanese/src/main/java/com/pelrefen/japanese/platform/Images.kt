/*
 * Declares the image operations each platform supplies (decoding, PNG and JPEG encoding, building
 * from ARGB pixels, downscaling) and builds two loaders on top of decodeImageBitmap. One loader
 * reads a local file, the other downloads bytes on the IO dispatcher, and both turn any read,
 * network or decode failure into null.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从本地图片文件读取 [ImageBitmap]；读取/解码失败返回 null。 */
fun loadImageBitmap(file: File): ImageBitmap? =
    runCatching { decodeImageBitmap(file.readBytes()) }.getOrNull()

/** 将位图编码为 PNG 字节流。 */
expect fun ImageBitmap.encodeToPng(): ByteArray

/** 从图片字节流解码 [ImageBitmap]；数据非法时返回 null。 */
expect fun decodeImageBitmap(bytes: ByteArray): ImageBitmap?

/** 把 ARGB 整型像素构造为 [ImageBitmap]（数组长度为 [width] * [height]）。 */
expect fun imageBitmapFromArgb(pixels: IntArray, width: Int, height: Int): ImageBitmap

/** 将位图等比缩放，使最长边不超过 [maxDimension]（已满足则返回原图）。 */
expect fun ImageBitmap.scaledToFit(maxDimension: Int): ImageBitmap

/** 将位图编码为 JPEG 字节流，[quality] 范围 1~100。 */
expect fun ImageBitmap.encodeToJpeg(quality: Int): ByteArray

/**
 * 在 IO 线程下载远程图片并解码为 [ImageBitmap]；下载/解码失败返回 null。
 * [timeoutMs] 通过下载连接/读取超时实现，超时抛 SocketTimeoutException（被捕获返回 null）。
 */
suspend fun loadRemoteImageBitmap(url: String, timeoutMs: Int = 10_000): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            // The timeout is applied to connecting and to each read wait separately, so a slow but
            // steady download can take longer than timeoutMs overall.
            val connection = URL(url).openConnection().apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
            }
            // use closes the stream even when reading throws, and the whole body is held in memory
            // before it is decoded.
            val bytes = connection.getInputStream().use { it.readBytes() }
            decodeImageBitmap(bytes)
        }.getOrNull()
    }

/** 品牌 logo；资源缺失时为 null。 */
@Composable
expect fun brandLogoPainter(): Painter?

/** 打卡模板照片 `checkin_<name>`；资源缺失时为 null。 */
@Composable
expect fun checkinPhotoPainter(name: String): Painter?

/** 主视觉装饰：富士山横幅；资源缺失时为 null。 */
@Composable
expect fun heroBandPainter(): Painter?

/** 主视觉装饰：樱花角饰；资源缺失时为 null。 */
@Composable
expect fun heroCornerPainter(): Painter?
