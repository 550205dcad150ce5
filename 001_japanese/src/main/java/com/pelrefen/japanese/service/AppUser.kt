/*
 * Signed-in account record; only id and email lack defaults.
 */
package com.pelrefen.japanese.service

data class AppUser(
    val id: String,
    val email: String,
    val displayName: String?,
    val avatarUrl: String? = null,
    val isPro: Boolean = false
)
