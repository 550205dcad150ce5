/*
 * Describes one exposure of an experiment variant, with an optional context string.
 */
package com.pelrefen.japanese.data.api

data class ExposureSync(val uuid: String, val experiment_id: String, val variant: String, val occurred_at: String, val context: String?)
