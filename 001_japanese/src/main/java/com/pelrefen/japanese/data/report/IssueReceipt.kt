package com.pelrefen.japanese.data.report

/**
 * Receipt for a sent issue report; every field is optional and has a
 * default.
 */
data class IssueReceipt(
	val id: Int = 0,
	val reported: Boolean? = null,
	val status: String? = null,
	val summary: String? = null,
)
