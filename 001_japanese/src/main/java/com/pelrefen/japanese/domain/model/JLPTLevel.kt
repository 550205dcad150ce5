/*
 * Describes the five JLPT levels with a subtitle, word counts, sort position and color, and
 * fromCode looks a level up by its code.
 */
package com.pelrefen.japanese.domain.model

import androidx.compose.ui.graphics.Color

enum class JLPTLevel(
    val code: String,
    val subtitle: String,
    val newWordCount: Int,
    val totalWordCount: Int,
    val sortOrder: Int,
    val color: Color
) {
    /**
     * totalWordCount is the running sum of newWordCount; for example, N4's 1500 is 800 plus 700.
     */
    N5("N5", "基础入门，日常寒暄", 800, 800, 0, Color(0xFF34D399)),
    N4("N4", "简单日常对话", 700, 1500, 1, Color(0xFF3B5BDB)),
    N3("N3", "能看懂日剧字幕", 2250, 3750, 2, Color(0xFFF59E0B)),
    N2("N2", "能读新闻和小说", 2250, 6000, 3, Color(0xFF8B5CF6)),
    N1("N1", "接近母语水平", 4000, 10000, 4, Color(0xFFEF4444));

    companion object {
        fun fromCode(code: String): JLPTLevel? = entries.find { it.code == code }
        /**
         * Any code other than EXT, in any letter case, is returned unchanged.
         */
        fun displayName(code: String): String = if (code.equals("EXT", ignoreCase = true)) "扩展" else code
    }
}
