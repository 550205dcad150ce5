/*
 * Carries only a success flag, for replies with no other data.
 */
package com.pelrefen.japanese.data.api

data class SimpleOkResponse(val ok: Boolean)
