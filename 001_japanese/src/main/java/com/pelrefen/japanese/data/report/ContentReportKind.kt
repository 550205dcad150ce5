/*
 * Pairs a report kind's key with its display label.
 */
package com.pelrefen.japanese.data.report

data class ContentReportKind(val key: String, val label: String)
