/*
 * Grabs a still frame from a video on the desktop by loading it into an offscreen muted JavaFX
 * player, seeking, and snapshotting the view. onJavaFx moves each step onto the JavaFX application
 * thread and hands the result back to the suspended caller. This lets captureShareFrame poll
 * player state from a coroutine without blocking. snapshotVideo reads the view's pixels and must
 * run on that thread. The player and view live in locals that span the steps and are released in
 * finally.
 */
package com.pelrefen.japanese.platform

import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.CancellationException
import javafx.application.Platform
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.image.PixelFormat
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The runtime is started before queuing work. If the caller was cancelled before the block runs,
 * the block is skipped. Exceptions thrown by the block are rethrown in the caller.
 */
suspend fun <T> onJavaFx(block: () -> T): T = suspendCancellableCoroutine { cont ->
    JavaFxRuntime.ensureStarted()
    Platform.runLater {
        if (!cont.isActive) return@runLater
        try { cont.resume(block()) } catch (e: Exception) { cont.resumeWithException(e) }
    }
}

/** 对 MediaView 当前画面截图（黑底），可选按 [shareFrameKeptHeight] 裁剪高度；播放器不可用或画面过小时返回 null。 */
fun snapshotVideo(view: MediaView, crop: Boolean = false): ImageBitmap? {
    val mv = view
    val mp = mv.mediaPlayer ?: return null
    if (mp.status == MediaPlayer.Status.DISPOSED || mp.status == MediaPlayer.Status.HALTED) return null
    // A zero media size means the dimensions are not known yet, so there is no frame to read.
    if (mp.media.width == 0 || mp.media.height == 0) return null
    // A black fill paints the letterbox bars black rather than transparent.
    val params = SnapshotParameters().apply { fill = Color.BLACK }
    val snap = mv.snapshot(params, null)
    val w = snap.width.toInt()
    // 不裁时高度取整图；裁时只保留 shareFrameKeptHeight 给出的高度。
    val h = if (crop) shareFrameKeptHeight(snap.height.toInt()) else snap.height.toInt()
    if (w < 2 || h < 2) return null
    val pixels = IntArray(w * h)
    // Rows are read with stride w from the top-left. When cropping, only the top h rows are
    // copied: if shareFrameKeptHeight gives 400 for a 540-high snapshot, rows 0 to 399 are kept.
    snap.pixelReader.getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w)
    return imageBitmapFromArgb(pixels, w, h)
}

/** 静音播放视频到指定时间点后抓取一帧；4 秒内未完成或出错时返回 null。 */
internal actual suspend fun captureShareFrame(url: String, timeSec: Double): ImageBitmap? {
    // Negative, infinite or NaN times return null before any player is built.
    if (timeSec < 0.0 || timeSec.isInfinite() || timeSec.isNaN()) return null
    var player: MediaPlayer? = null
    var view: MediaView? = null
    try {
        // The four seconds cover loading, seeking, playing and the snapshot together, and a
        // timeout yields null.
        return withTimeoutOrNull(4_000) {
            onJavaFx {
                player = MediaPlayer(Media(url)).apply { isMute = true }
                val mv = MediaView(player).apply {
                    fitWidth = 960.0
                    isPreserveRatio = true
                }
                Scene(Group(mv))
                view = mv
            }
            // 等媒体就绪
            while (onJavaFx { player?.status == MediaPlayer.Status.UNKNOWN }) delay(25)
            onJavaFx {
                val mp = checkNotNull(player)
                // A load error becomes an IllegalStateException, which the catch below turns into
                // null.
                check(mp.error == null) { mp.error?.message ?: "" }
                mp.seek(Duration.seconds(timeSec))
                mp.play()
            }
            // If playback never reaches timeSec, this loop runs until the timeout ends it.
            while (onJavaFx { (player?.currentTime?.toSeconds() ?: 0.0) < timeSec }) delay(25)
            delay(120)  // 等待新帧渲染
            onJavaFx { snapshotVideo(checkNotNull(view), crop = true) }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e  // 协程取消必须上抛
        AppLog.w("ListenShare", "桌面视频抓帧失败", e)
        return null
    } finally {
        // Cleanup runs on the JavaFX thread on every path, detaching the view before disposing the
        // player.
        Platform.runLater {
            view?.mediaPlayer = null
            player?.dispose()
        }
    }
}
