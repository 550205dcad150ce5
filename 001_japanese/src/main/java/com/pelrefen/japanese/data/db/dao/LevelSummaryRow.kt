/*
 * Per-level tally of total items and how many were practiced; level is an Int here.
 */
package com.pelrefen.japanese.data.db.dao

data class LevelSummaryRow(val level: Int, val total: Int, val practiced: Int)
