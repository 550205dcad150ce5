/*
 * Holds a user record; the getters expose its snake_case fields under camelCase names.
 */
package com.pelrefen.japanese.data.api

data class UserResponse(
    val id: String,
    val email: String,
    val display_name: String?,
    val avatar_url: String?,
    val is_pro: Boolean,
) {
    val displayName: String? get() = display_name

    val avatarUrl: String? get() = avatar_url

    val isPro: Boolean get() = is_pro
}
