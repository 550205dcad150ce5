/*
 * Shows the desktop player's current video by repeatedly snapshotting an offscreen JavaFX
 * MediaView into a Compose ImageBitmap. The player's videoPlayer flow drives it: each new
 * MediaPlayer restarts a loop that builds the view, grabs a frame about every 66 ms, and detaches
 * the view when the loop ends. Compose only draws the latest frame.
 */
package com.pelrefen.japanese.platform

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.pelrefen.japanese.service.ListenPlayer
import javafx.application.Platform
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.media.MediaView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Desktop (JavaFX) 可播放视频 */
actual val supportsVideoPlayback: Boolean = true

/**
 * 把当前 [JavaFxAudioPlayer] 正在播放的 MediaPlayer 用 MediaView 渲染出来，然后定时抓帧转成
 * Compose [ImageBitmap] 绘制到画布。
 *
 * MediaView 设定固定的 fitWidth，并在停止抓帧时置空 mediaPlayer。收集 videoPlayer StateFlow，
 * 视频源变化时重新开始抓帧。
 */
@Composable
actual fun ListenVideoSurface(modifier: Modifier) {
    // Any other player type returns before anything is composed, so no surface is drawn.
    val player = ListenPlayer.ensureInitialized() as? JavaFxAudioPlayer ?: return
    val videoPlayer by player.videoPlayer.collectAsState()

    val imageBitmap by produceState<ImageBitmap?>(initialValue = null, key1 = videoPlayer) {
        // Keying on videoPlayer restarts this block per source; clearing first stops the previous
        // video's last frame from showing.
        value = null
        val mp = videoPlayer ?: return@produceState
        // 在 JavaFX 线程把 MediaPlayer 塞进 MediaView
        val mediaView = onJavaFx {
            val view = MediaView(mp)
            view.isPreserveRatio = true
            // 固定宽度；MediaView 只用于抓帧，不挂到可见窗口里
            view.fitWidth = 800.0
            val group = Group(view)
            // The Scene is not kept; building it makes the group its root.
            Scene(group)
            view
        }
        try {
            while (isActive) {
                val bitmap = onJavaFx { snapshotVideo(mediaView) }
                // A null snapshot keeps the previous frame on screen.
                if (bitmap != null) value = bitmap
                // ~15fps
                delay(66)
            }
        } finally {
            // Runs on cancellation too, when the source changes or the surface leaves composition.
            Platform.runLater { mediaView.mediaPlayer = null }
        }
    }

    Box(modifier = modifier.background(Color.Black)) {
        val frame = imageBitmap
        // With no frame yet, only the black background shows.
        if (frame != null) {
            Image(
                bitmap = frame,
                contentDescription = "视频画面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
