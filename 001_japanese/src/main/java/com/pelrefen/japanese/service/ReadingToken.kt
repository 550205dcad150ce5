/*
 * Pairs a morphological token with an optional item key; the key is null when the token has no
 * associated item.
 */
package com.pelrefen.japanese.service

data class ReadingToken(val token: MorphToken, val itemKey: String?)
