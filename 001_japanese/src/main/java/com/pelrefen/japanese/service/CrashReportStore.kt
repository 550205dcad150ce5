/*
 * Saves diagnostic records as JSON files and uploads them later in batches. record writes one file
 * per record, named by millisecond timestamp and then id, so sorting by name gives write order.
 * The uncaught-exception handler calls record before passing the error on. flush reads the files
 * oldest first, uploads them twenty at a time and deletes each batch once its upload returns.
 */
package com.pelrefen.japanese.service

import com.google.gson.Gson
import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.api.DiagnosticRecordSync
import com.pelrefen.japanese.data.api.DiagnosticsUploadRequest
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 崩溃 / 误操作上报的**本地持久化**层。
 *
 * 记录先落成 `filesDir/diagnostics/` 下的 JSON 文件，**再交给后台刷出**——离线时不丢，
 * uncaughtHandler 崩溃现场也会先落盘。
 */
class CrashReportStore(
    private val context: PlatformContext,
    private val apiService: ApiService,
    private val deviceId: () -> String,
    private val userId: () -> String?,
) {
    private val gson = Gson()
    /**
     * This getter runs on every access and calls mkdirs each time, so the directory is recreated
     * if it was removed.
     */
    private val dir: File
        get() = File(context.filesDir, "diagnostics").apply { mkdirs() }

    /**
     * 安装 JVM 全局未捕获异常处理器:记 crash 落盘后再交还原处理器,
     * 让系统照常终止进程(我们只负责"截获 + 落盘"，绝不吞崩溃)。
     */
    fun installUncaughtHandler() {
        // The earlier handler is kept so the new one can pass the error on to it. If it is null,
        // nothing runs after the record is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                record(
                    kind = "uncaught",
                    signature = "${error.javaClass.name}: ${error.message.orEmpty()}".take(500),
                    payload = mapOf(
                        "thread" to thread.name,
                        "stack" to error.stackTraceToString().take(60_000),
                    ),
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Writes on the calling thread. If the user lambda throws, the user id is null; if the device
     * lambda throws, the device id is "unknown".
     */
    fun record(
        kind: String,
        signature: String?,
        payload: Map<String, Any?>,
        occurredAt: String? = null,
    ) {
        val rec = DiagnosticRecordSync(
            id = UUID.randomUUID().toString(),
            user_id = runCatching { userId() }.getOrNull(),
            device_id = runCatching { deviceId() }.getOrDefault("unknown"),
            platform = platformTag(),
            app_version = context.appVersionName,
            os_version = context.osDescription,
            device_model = context.deviceName,
            kind = kind,
            signature = signature?.take(500),
            occurred_at = occurredAt ?: OffsetDateTime.now().toString(),
            payload = payload,
        )
        // 落盘上限防膨胀:超 MAX_FILES 删最旧(时间戳开头的文件名天然按发生序)。
        val existing = dir.listFiles()?.sortedBy { it.name }.orEmpty()
        // Only the single oldest file is removed. With 50 files already present, the count stays
        // at 50 after the new write.
        if (existing.size >= MAX_FILES) existing.first().delete()
        File(dir, "${System.currentTimeMillis()}-${rec.id}.json").writeText(gson.toJson(rec))
    }

    /** 后台刷出。不抛。 */
    fun flushAsync(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) { runCatching { flush() } }
    }

    suspend fun flush() {
        val files = dir.listFiles()?.sortedBy { it.name }.orEmpty()
        if (files.isEmpty()) return
        for (chunk in files.chunked(BATCH)) {
            val records = chunk.mapNotNull {
                runCatching { gson.fromJson(it.readText(), DiagnosticRecordSync::class.java) }.getOrNull()
            }
            // A batch with no readable file is deleted without an upload, so broken files cannot
            // block the batches after it.
            if (records.isEmpty()) {
                chunk.forEach { it.delete() }; continue
            }
            // If the upload throws, this batch and all later ones stay on disk, while earlier
            // batches are already deleted.
            apiService.uploadDiagnostics(DiagnosticsUploadRequest(records = records))
            chunk.forEach { it.delete() }
        }
    }

    /**
     * Counts every file, including unreadable ones that flush would drop.
     */
    fun pendingCount(): Int = dir.listFiles()?.size ?: 0

    private fun platformTag(): String {
        val name = context.platformName
        // On desktop, the JVM's os.name property sets the tag. For example, "Mac OS X" lowercased
        // contains "mac", which gives "mac".
        return if (name == "desktop") {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            when {
                "mac" in os -> "mac"; "win" in os -> "win"; else -> "desktop"
            }
        } else {
            name
        }
    }

    private companion object {
        const val MAX_FILES = 50
        const val MAX_STACK_CHARS = 60_000
        const val BATCH = 20
    }
}
