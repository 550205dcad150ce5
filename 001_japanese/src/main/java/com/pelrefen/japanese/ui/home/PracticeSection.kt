/*
 * A titled group of home features, used to lay out the practice area.
 */
package com.pelrefen.japanese.ui.home

data class PracticeSection(val title: String, val items: List<HomeFeature>)
