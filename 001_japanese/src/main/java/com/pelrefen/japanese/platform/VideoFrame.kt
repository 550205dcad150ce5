package com.pelrefen.japanese.platform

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
