/*
 * Response wrapper for mine(); items is null when the server omits it.
 */
package com.pelrefen.japanese.data.report

data class MyReportsPage(val items: List<MyReport>? = null)
