/*
 * Uploads interventions with a bearer token, returning the simple OK response.
 */
package com.pelrefen.japanese.data.api

suspend fun SyncService.uploadInterventions(token: String, items: List<InterventionSync>): SimpleOkResponse =
    apiService.syncInterventionsUpload("Bearer $token", InterventionSyncRequest(items))
