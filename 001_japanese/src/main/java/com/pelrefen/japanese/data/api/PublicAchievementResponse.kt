/*
 * Public achievement with an id, a name and an optional color string.
 */
package com.pelrefen.japanese.data.api

data class PublicAchievementResponse(
    val id: String,
    val name: String,
    val color: String?
)
