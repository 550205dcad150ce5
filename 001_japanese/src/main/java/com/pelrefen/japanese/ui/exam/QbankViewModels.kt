/*
 * Holds a tag constant that is visible only within this file.
 */
package com.pelrefen.japanese.ui.exam

private const val TAG = "Qbank"
