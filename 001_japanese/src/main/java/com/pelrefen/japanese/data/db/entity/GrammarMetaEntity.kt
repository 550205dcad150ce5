/*
 * Room entity for the key/value rows of grammar_meta, which describe the bundled grammar content.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "grammar_meta")
data class GrammarMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
