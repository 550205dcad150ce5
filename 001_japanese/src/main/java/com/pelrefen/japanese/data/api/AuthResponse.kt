/*
 * Pairs an access token with its user; getAccessToken returns the token unchanged.
 */
package com.pelrefen.japanese.data.api

data class AuthResponse(
    val access_token: String,
    val user: UserResponse
) {
    fun getAccessToken(): String = access_token
}
