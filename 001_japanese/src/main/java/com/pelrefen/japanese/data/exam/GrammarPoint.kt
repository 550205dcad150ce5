/*
 * Models one grammar entry as Gson deserializes it, with every field nullable and defaulted so
 * partial JSON still loads. The accessors turn these alternatives into display text: the level is
 * normalized to an N-prefixed form, and the explanation picks the richest non-empty field. The
 * similar_grammar value can have several JSON shapes, so it is flattened into newline-separated
 * text, or null.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 语法点数据。所有字段均可空；文本访问器在 meaning / meaning_cn、level / jlpt_level、
 * connection / formation 等字段之间回退，缺失时返回空字符串。
 */
data class GrammarPoint(
    val id: Int = 0,
    val pattern: String? = null,                  // 语法句型，如「〜につれて」
    val meaning: String? = null,                  // 中文意思
    @SerializedName("meaning_cn") val meaningCn: String? = null,
    @SerializedName("meaning_ja") val nameCn: String? = null,
    val level: String? = null,                    // N1 / N2 / N3 / N4 / N5（字符串，可能缺失）
    @SerializedName("jlpt_level") val jlptLevel: Int? = null,
    val category: String? = null,
    val connection: String? = null,
    val formation: String? = null,
    val explanation: String? = null,
    @SerializedName("detailed_explanation") val detailedExplanation: String? = null,
    @SerializedName("usage_notes") val usageNotes: String? = null,
    @SerializedName("common_mistakes") val commonMistakes: String? = null,
    @SerializedName("similar_grammar") val similarGrammarRaw: JsonElement? = null, // 可能是数组/对象/字符串
    val examples: List<GrammarExample>? = null
) {
    fun getPatternText(): String = pattern ?: ""
    fun getMeaningText(): String = meaning ?: meaningCn ?: ""
    fun getNameCnText(): String = nameCn ?: ""
    fun getConnectionText(): String = connection ?: formation ?: ""
    fun getLevelText(): String {
        // A non-blank level string wins over jlptLevel and is normalized, so " n3 " becomes "N3".
        if (!level.isNullOrBlank()) return normalizeLevel(level!!)
        // Numeric fallback: a jlptLevel of 2 gives "N2".
        return jlptLevel?.let { "N$it" } ?: ""
    }

    /**
     * Empty strings are skipped at each step, so an empty detailedExplanation falls through to
     * explanation, then usageNotes, then the meaning text.
     */
    fun getBestExplanation(): String =
        detailedExplanation?.takeIf { it.isNotEmpty() }
            ?: explanation?.takeIf { it.isNotEmpty() }
            ?: usageNotes?.takeIf { it.isNotEmpty() }
            ?: getMeaningText()

    /**
     * 解析 similar_grammar 为可读文本。可能是 ["〜ながら","〜つつ"]、{"key":"val"} 或纯字符串，全部铺平成文本。
     */
    fun getSimilarGrammar(): String? {
        val j = similarGrammarRaw ?: return null
        // A blank result, such as an empty array joined to "", is returned as null.
        return when {
            j.isJsonNull -> null
            j.isJsonPrimitive -> j.asString
            j.isJsonArray -> j.asJsonArray.joinToString("\n") {
                // Nested arrays or objects inside the array are kept as their JSON text.
                if (it.isJsonPrimitive) it.asString else it.toString()
            }
            // Entries are sorted by key, so the text order does not depend on the order in the
            // JSON.
            j.isJsonObject -> j.asJsonObject.entrySet()
                .sortedBy { it.key }
                .joinToString("\n") { "${it.key}：${if (it.value.isJsonPrimitive) it.value.asString else it.value}" }
            else -> null
        }?.takeIf { it.isNotBlank() }
    }

    companion object {
        fun normalizeLevel(raw: String): String {
            val t = raw.trim().uppercase()
            // Text that already starts with N is kept, so "N2" and "2" both give "N2".
            return if (t.startsWith("N")) t else "N$t"
        }
    }
}
