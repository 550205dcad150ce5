/*
 * Reconciles progress timestamps between the local database and a server. Local rows hold
 * offset-free wall-clock times, while the server uses ISO-8601 times with offsets, and the
 * companion converters translate between the two. normalizeLegacyTimes rewrites stored values that
 * carry an offset, and isRemoteNewer and mergedTotalReps decide which side wins in a merge.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// Sync helpers that compare remote and local timestamps, normalise legacy
// progress times and convert between local and server time formats.
class SyncService(
    private val db: AppDatabase
) {
    /**
     * Compares instants, not strings; a local value without an offset is read in the system zone.
     * An unparseable remote or local value yields false, and equal instants do not count as newer.
     */
    private fun isRemoteNewer(remoteIso: String?, localIso: String?): Boolean {
        if (remoteIso.isNullOrBlank()) return false
        if (localIso.isNullOrBlank()) return true
        val r = runCatching { OffsetDateTime.parse(remoteIso).toInstant() }.getOrNull()
            ?: return false
        val l = runCatching { OffsetDateTime.parse(localIso).toInstant() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(localIso).atZone(ZoneId.systemDefault()).toInstant()
            }.getOrNull()
            ?: return false
        return r > l
    }

    /** Rewrite old ISO/`Z` timestamps to the new naive local format. */
    private suspend fun normalizeLegacyTimes(token: String) {
        // A timestamp needs fixing when it carries a `Z` or an explicit offset.
        fun needsFix(t: String?): Boolean =
            t != null && (t.endsWith("Z") || t.length > 19 && (t.contains('+') || t.lastIndexOf('-') > 10))

        db.progressDao().getAllProgress().forEach { p ->
            val n = p.nextReviewAt
            val l = p.lastReviewedAt
            // A plain local value is 19 characters. A longer one counts as offset-bearing if it
            // has a '+', or a '-' past index 10, beyond the date's dashes at 4 and 7; fractional
            // seconds alone do not.
            if (needsFix(n) || needsFix(l)) {
                checkSession(token)
                // A value that fromServerTime cannot parse is stored as it was.
                db.progressDao().upsertProgress(
                    p.copy(
                        nextReviewAt = if (needsFix(n))
                            fromServerTime(n) ?: n else n,
                        lastReviewedAt = if (needsFix(l))
                            fromServerTime(l) ?: l else l
                    )
                )
            }
        }
    }

    companion object {
        private val LOCAL: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

        /** Local wall time (no Z) -> ISO-8601 offset format for the server. */
        fun toServerTime(local: String?): String? {
            // Blank input comes back unchanged, whereas fromServerTime returns null for it.
            if (local.isNullOrBlank()) return local
            return try {
                LocalDateTime.parse(local, LOCAL)
                    .atZone(ZoneId.systemDefault())
                    .toOffsetDateTime()
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            } catch (_: Throwable) {
                local  // already server format or unknown — pass through
            }
        }

        /** Server format (with offset or Z) -> local wall time (no Z). */
        fun fromServerTime(remote: String?): String? {
            if (remote.isNullOrBlank()) return null
            val instant = runCatching {
                OffsetDateTime.parse(remote).toInstant()
            }.getOrNull() ?: runCatching {
                // Here an offset-free value is taken as UTC, whereas isRemoteNewer reads such
                // values in the system zone.
                LocalDateTime.parse(remote).toInstant(ZoneOffset.UTC)
            }.getOrNull() ?: return null
            return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).format(LOCAL)
        }

        /**
         * With remote 3 and local 5, the result is 3 when the cloud is strictly newer and 5
         * otherwise. A remote of -2 on the newer path gives 0.
         */
        internal fun mergedTotalReps(remote: Int?, local: Int, cloudStrictlyNewer: Boolean): Int = when {
            remote == null -> local
            // Cloud is authoritative, including explicit zeros/decreases.
            cloudStrictlyNewer -> remote.coerceAtLeast(0)
            else -> maxOf(local, remote)
        }
    }
}
