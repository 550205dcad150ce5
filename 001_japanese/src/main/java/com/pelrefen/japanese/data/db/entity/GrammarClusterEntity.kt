/*
 * Room entity for one row of grammar_clusters, which groups grammar by JLPT level and function
 * code and name, with a nullable common field.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key has no autoGenerate, so every inserted row must already carry its id.
 */
@Entity(tableName = "grammar_clusters")
data class GrammarClusterEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "jlpt_level") val jlptLevel: Int,
    @ColumnInfo(name = "function_code") val functionCode: String,
    @ColumnInfo(name = "function_name") val functionName: String,
    val name: String,
    val common: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
)
