/*
 * Wraps a list of intervention records as one request body.
 */
package com.pelrefen.japanese.data.api

data class InterventionSyncRequest(val items: List<InterventionSync>)
