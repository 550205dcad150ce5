/*
 * Answer to reports/read: how many replies were marked read, null when absent.
 */
package com.pelrefen.japanese.data.report

data class ReportReadAck(val updated: Int? = null)
