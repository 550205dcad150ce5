/*
 * Turns learning setting values into Chinese display text, converting millisecond thresholds to
 * seconds and byte counts to scaled size units.
 */
package com.pelrefen.japanese.ui.settings

import java.util.Locale

/**
 * Preset lists, formatters, audio cache size text.
 */
object LearningSettingsFormat {
    /** Speed threshold options in milliseconds. */
    val speedThresholdOptions: List<Int> = listOf(1500, 2000, 2500, 3000, 4000, 5000, 6000, 8000)

    /** Grind threshold options in milliseconds - first is 0 = no limit. */
    val grindThresholdOptions: List<Int> = listOf(0, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 8000)

    /** Milliseconds to seconds string. */
    fun formatSpeedThreshold(ms: Int): String {
        val seconds = ms.toDouble() / 1000.0
        // Whole seconds drop the fraction, so 2000 gives 2 秒 while 2500 gives 2.5 秒. format uses
        // the default locale for the decimal separator.
        return if (seconds % 1.0 == 0.0) {
            "${seconds.toInt()} 秒"
        } else {
            "%.1f 秒".format(seconds)
        }
    }

    /** Like [formatSpeedThreshold], but handles the 0 = no limit case. */
    fun formatGrindThreshold(ms: Int): String = if (ms <= 0) "不限时" else formatSpeedThreshold(ms)

    /** Cache size in bytes as text, with a placeholder when nothing is cached. */
    fun formatAudioCacheSize(bytes: Long): String {
        if (bytes <= 0) return "暂无（未下载任何音频）"
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB")
        var value = bytes / 1024.0
        var unitIndex = 0
        // Divides by 1024 until the value is below 1024 or the last unit, GB, is reached. For
        // example, 1,536,000 bytes is 1500 KB, which becomes about 1.46 MB.
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        // Values of 10 or more print with no decimals, so 512.0 KB shows as 512 KB, while 1.46 MB
        // shows as 1.5 MB.
        val fmt = if (value >= 10.0) "%.0f %s" else "%.1f %s"
        return String.format(Locale.getDefault(), fmt, value, units[unitIndex])
    }
}
