/*
 * Holds one result row of lessonHead. Room fills each field from the column alias of the same
 * name, and the nullable fields take optional lesson and point columns.
 */
package com.pelrefen.japanese.data.db.dao

data class GrammarLessonHead(
    val id: Long, val nameJa: String, val jlptLevel: Int, val shortExplanation: String,
    val connectionPattern: String?, val commonMistakes: String?,
    val clusterId: Long, val nuance: String?, val constraintSubject: String?,
    val constraintPredicate: String?, val register: String?, val collocation: String?,
    val clusterName: String, val functionName: String, val common: String?,
)
