/*
 * Holds one confetti emoji's horizontal start, fall speed and stagger delay.
 */
package com.pelrefen.japanese.ui.components

private data class ConfettiParticle(
    val emoji: String,
    val startX: Float,   // 横向位置
    val speed: Int,      // 下落速度
    val delay: Int,      // 错峰延迟
)
