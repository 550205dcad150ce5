package com.pelrefen.japanese.ui.exam

/** Which of the two review-row pages (due review / wrong book) a view model is serving. The two endpoints
 *  return the same shape and the page is near-identical, so they share one view model keyed by this. */
enum class ReviewBanksKind { DUE, WRONG }
