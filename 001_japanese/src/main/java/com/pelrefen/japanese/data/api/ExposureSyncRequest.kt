/*
 * Groups exposure records into a single request body under items.
 */
package com.pelrefen.japanese.data.api

data class ExposureSyncRequest(val items: List<ExposureSync>)
