/*
 * Holds returned intervention items, which may be null, plus an optional cursor that defaults to
 * null.
 */
package com.pelrefen.japanese.data.api

data class InterventionSyncResponse(val items: List<InterventionSync>?, val cursor: Long? = null)
