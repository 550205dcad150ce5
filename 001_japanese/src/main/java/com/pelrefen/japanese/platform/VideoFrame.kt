package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.round

/**
 * How long to wait for a shared video frame, in milliseconds.
 */
const val SHARE_FRAME_TIMEOUT_MS: Long = 4_000L

/**
 * The kept fraction of a shared video frame's height.
 */
const val SHARE_FRAME_KEPT_HEIGHT: Float = 0.70f

/** Pixel height of the kept region for a frame of [height] pixels,
 *  rounded to nearest (half to even). */
fun shareFrameKeptHeight(height: Int): Int =
    round(height * SHARE_FRAME_KEPT_HEIGHT).toInt()

/** Whether this platform can play video in [ListenVideoSurface]. */
expect val supportsVideoPlayback: Boolean

/** Draws the video of the current listening player. */
@Composable
expect fun ListenVideoSurface(modifier: Modifier)

/** One frame of the video at [url] taken at [timeSec], cropped for sharing; null on failure. */
internal expect suspend fun captureShareFrame(url: String, timeSec: Double): ImageBitmap?
