/*
 * Display data for one achievement; color is optional and defaults to null.
 */
package com.pelrefen.japanese.ui.social

data class PublicAchievementUiItem(
    val id: String,
    val name: String,
    val color: String? = null,
)
