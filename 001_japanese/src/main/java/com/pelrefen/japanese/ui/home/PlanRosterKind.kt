/*
 * Chooses which plan roster to open: review, new, intervention or grammar items.
 */
package com.pelrefen.japanese.ui.home

enum class PlanRosterKind {
    REVIEW,
    NEW,
    INTERVENTION,
    GRAMMAR,
}
