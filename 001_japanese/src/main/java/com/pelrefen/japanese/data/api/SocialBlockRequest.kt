/*
 * Request body naming, by id, the user to block.
 */
package com.pelrefen.japanese.data.api

data class SocialBlockRequest(val blocked_id: String)
