/*
 * Carries the favorite state returned by the server, null when absent.
 */
package com.pelrefen.japanese.data.exam

data class QbankFavoriteResult(val favorited: Boolean? = null)
