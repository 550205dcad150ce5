/*
 * Defines the Room table of vocabulary words, each tagged with a JLPT level and an order within
 * it, plus optional kanji, hints, audio, stroke and frequency data.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The jlpt_level plus sort_order index fits filtering by level and ordering within it; kana and
 * kanji each get their own index for lookup by either spelling.
 */
@Entity(
    tableName = "words",
    indices = [
        Index(value = ["jlpt_level"]),
        Index(value = ["kana"]),
        Index(value = ["kanji"]),
        Index(value = ["jlpt_level", "sort_order"]),
    ]
)
/**
 * Leaving id at 0 lets Room assign one on insert; sortOrder defaults to 0, so words inserted
 * without it tie in order.
 */
data class Word(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    @ColumnInfo(name = "jlpt_level")
    val jlptLevel: String,

    val kanji: String?,
    val kana: String,
    val romaji: String,

    @ColumnInfo(name = "primary_meaning")
    val primaryMeaning: String,       // The primary/canonical meaning

    @ColumnInfo(name = "part_of_speech")
    val partOfSpeech: String,

    @ColumnInfo(name = "chinese_trap")
    val chineseTrap: String?,

    @ColumnInfo(name = "memory_hook")
    val memoryHook: String?,

    @ColumnInfo(name = "audio_url")
    val audioUrl: String?,

    @ColumnInfo(name = "stroke_data")
    val strokeData: String?,

    @ColumnInfo(name = "sort_order")
    val sortOrder: Int = 0,

    val frequency: Int?,
    @ColumnInfo(name = "jlpt_frequency") val jlptFrequency: Int?,
)

/**
 * The kana reading when the word has a kanji form that differs from it, else null, so a kana-only
 * word does not show its kana twice.
 */
val Word.readingIfDistinct: String?
    get() = kana.takeIf { !kanji.isNullOrBlank() && kanji != kana }

/** The written form shown for the word: its kanji, or its kana when it has none. */
val Word.displayWord: String
    get() = kanji?.takeIf { it.isNotBlank() } ?: kana

/** "漢字（かな）" when the reading differs from the written form, else the written form alone. */
val Word.displayWithReading: String
    get() = readingIfDistinct?.let { "$displayWord（$it）" } ?: displayWord
