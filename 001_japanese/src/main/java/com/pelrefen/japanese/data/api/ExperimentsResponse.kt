/*
 * Holds the experiment list, which itself may be null.
 */
package com.pelrefen.japanese.data.api

data class ExperimentsResponse(
    val experiments: List<ExperimentDto>?,
)
