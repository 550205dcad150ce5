/*
 * Declares the log tag private to this file's code.
 */
package com.pelrefen.japanese.ui.report

private const val TAG = "Report"
