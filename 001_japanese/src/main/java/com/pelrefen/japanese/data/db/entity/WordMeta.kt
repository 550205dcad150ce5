package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 日语词的扩展元数据（1:1，主键即 word_id）。
 * 承载频率排名、验证状态、音调重音等信息。
 */
@Entity(tableName = "word_meta")
data class WordMeta(
    @PrimaryKey
    @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "frequency_rank") val frequencyRank: Int? = null,
    @ColumnInfo(name = "frequency_source") val frequencySource: String? = null,
    @ColumnInfo(name = "verified_status") val verifiedStatus: String = "unverified",
    @ColumnInfo(name = "verified_at") val verifiedAt: String? = null,
    @ColumnInfo(name = "pitch_accent") val pitchAccent: String? = null,
    @ColumnInfo(name = "same_as_chinese") val sameAsChinese: Boolean = false
)
