@file:JvmName("HomophoneRowKt")

package com.pelrefen.japanese.data.db.dao

// Words with the same reading (ignoring wave dashes) that have a distinct kanji spelling.
const val HOMOPHONES_SQL = """
    SELECT id, kanji, kana, jlpt_level, primary_meaning, frequency
    FROM words
    WHERE REPLACE(REPLACE(kana, '〜', ''), '～', '') = :kana
      AND id != :excludeId
      AND kanji IS NOT NULL
      AND TRIM(kanji) != ''
      AND kanji != kana
"""
