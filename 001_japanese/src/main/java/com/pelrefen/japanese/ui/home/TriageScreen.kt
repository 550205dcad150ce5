/*
 * Holds the navigation route string that identifies the triage screen.
 */
package com.pelrefen.japanese.ui.home

object TriageScreen {
    const val ROUTE = "triage"
}
