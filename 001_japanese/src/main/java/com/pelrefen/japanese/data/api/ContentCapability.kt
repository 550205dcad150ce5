/*
 * Wraps a single integer protocol value and carries nothing else.
 */
package com.pelrefen.japanese.data.api

data class ContentCapability(
    val protocol: Int
)
