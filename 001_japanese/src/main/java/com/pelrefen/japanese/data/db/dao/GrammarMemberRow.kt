package com.pelrefen.japanese.data.db.dao

/** 同簇成员及是否已学(learned)。 */
data class GrammarMemberRow(val id: Long, val nameJa: String, val shortExplanation: String?, val jlptLevel: Int, val learned: Boolean)
