/*
 * Flat row joining a grammar point to its function and cluster, with level and learned flag.
 */
package com.pelrefen.japanese.data.db.dao

data class GrammarOutlineRow(
    val functionCode: String,
    val functionName: String,
    val clusterId: Long,
    val clusterName: String,
    val common: String?,
    val id: Long,
    val nameJa: String,
    val shortExplanation: String?,
    val jlptLevel: Int,
    val learned: Boolean,
)
