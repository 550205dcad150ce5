package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

/**
 * Optional per-kind label map, read from `kind_labels`.
 */
data class IssueKindLabels(
	@SerializedName("kind_labels")
	val kindLabels: Map<String, String>? = null,
)
