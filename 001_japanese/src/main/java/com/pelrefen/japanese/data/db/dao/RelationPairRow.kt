package com.pelrefen.japanese.data.db.dao

import androidx.room.ColumnInfo

/**
 * 关系词对行（pair / antonym / synonym）。去重：取 [word_id, related_word_id] 中较小ID为 a。
 */
data class RelationPairRow(
    @ColumnInfo(name = "relation_type") val relationType: String,
    @ColumnInfo(name = "a_id") val aId: Long,
    @ColumnInfo(name = "a_kanji") val aKanji: String?,
    @ColumnInfo(name = "a_kana") val aKana: String,
    @ColumnInfo(name = "a_level") val aLevel: String,
    @ColumnInfo(name = "a_meaning") val aMeaning: String,
    @ColumnInfo(name = "a_pos") val aPartOfSpeech: String,
    @ColumnInfo(name = "a_freq") val aFrequency: Int?,
    @ColumnInfo(name = "b_id") val bId: Long,
    @ColumnInfo(name = "b_kanji") val bKanji: String?,
    @ColumnInfo(name = "b_kana") val bKana: String,
    @ColumnInfo(name = "b_level") val bLevel: String,
    @ColumnInfo(name = "b_meaning") val bMeaning: String,
    @ColumnInfo(name = "b_pos") val bPartOfSpeech: String,
    @ColumnInfo(name = "b_freq") val bFrequency: Int?,
)

/** 取小ID作为 a，去重避免对称写入。只取 pair/antonym/synonym 关系。 */
const val RELATION_PAIRS_SQL: String = """
    SELECT r.relation_type AS relation_type,
           a.id AS a_id, a.kanji AS a_kanji, a.kana AS a_kana, a.jlpt_level AS a_level,
           a.primary_meaning AS a_meaning, a.part_of_speech AS a_pos, a.frequency AS a_freq,
           b.id AS b_id, b.kanji AS b_kanji, b.kana AS b_kana, b.jlpt_level AS b_level,
           b.primary_meaning AS b_meaning, b.part_of_speech AS b_pos, b.frequency AS b_freq
    FROM word_relations r
    JOIN words a ON a.id = r.word_id
    JOIN words b ON b.id = r.related_word_id
    WHERE r.word_id < r.related_word_id
      AND r.relation_type IN ('pair', 'antonym', 'synonym')
"""
