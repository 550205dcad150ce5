/*
 * Each issue kind pairs a lowercase raw value with a short Chinese display label.
 */
package com.pelrefen.japanese.data.report

/**
 * The issue kinds. [raw] is the machine value; [label] is the short
 * user-facing text.
 */
enum class IssueKind(val raw: String, val label: String) {
	BUG("bug", "功能坏了"),
	IDEA("idea", "提个建议"),
	OTHER("other", "其他");
}
