/*
 * Writes one analytics row per call, holding the event name, the properties serialized as JSON,
 * and the current timestamp with its offset. Failures are logged and never thrown to the caller.
 */
package com.pelrefen.japanese.service

import androidx.room.useWriterConnection
import com.google.gson.Gson
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.platform.AppLog
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

class ScenePhraseAnalytics(private val db: AppDatabase) {

    suspend fun track(event: String, properties: Map<String, String>) {
        try {
            db.useWriterConnection { con ->
                con.usePrepared(
                    "INSERT INTO analytics_events(event_type, properties, created_at) VALUES (?, ?, ?)"
                ) { st ->
                    st.bindText(1, event)
                    // Properties are stored as a single JSON object string, so an empty map is
                    // stored as {}.
                    st.bindText(2, Gson().toJson(properties))
                    st.bindText(3, OffsetDateTime.now().toString())
                    st.step()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so coroutine cancellation still
            // propagates instead of being logged as a failed write.
            throw e
        } catch (e: Exception) {
            AppLog.w("ScenePhraseAnalytics", "记录失败：${e.message}")
        }
    }
}
