/*
 * Holds a vote's outcome: whether the user voted and the vote total.
 */
package com.pelrefen.japanese.data.api

data class VoteResponse(
    val voted: Boolean,
    val vote_count: Int,
)
