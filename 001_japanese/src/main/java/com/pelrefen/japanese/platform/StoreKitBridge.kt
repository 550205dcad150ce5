/*
 * Wraps a native StoreKit 2 library loaded through JNA so coroutine callers can list products, buy
 * one, and read or restore entitlements on macOS. Each public call switches to the IO dispatcher
 * and calls one C function, which returns a pointer to a JSON string. It hands that pointer to
 * take, which parses the JSON and frees the native buffer. The JSON is then mapped into Product,
 * Entitlement or PurchaseResult values. Instances come only from loadOrNull, which finds the
 * dylib, checks availability, and returns null when any step fails.
 */
package com.pelrefen.japanese.platform

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * StoreKit 2 的 JVM 侧封装（macOS 内购）。
 *
 * 通过 JNA 加载 `libPelrefenStoreKit.dylib`（C ABI），每个调用返回一段 JSON 字符串，
 * 由本类解析成 Kotlin 类型后交给调用方。
 */
class StoreKitBridge private constructor(private val lib: Lib) {

    /** 产品目录里一个商品的展示信息（StoreKit 的 `Product`）。 */
    data class Product(
        val id: String,
        val displayName: String,
        val displayPrice: String,
    )

    /** 一条授权记录（对应一条交易及其 `jws`）。 */
    data class Entitlement(
        val productId: String,
        val transactionId: String,
        val jws: String? = null,
    )

    /**
     * Outcome of purchase, chosen from the JSON "status" field; any unknown or missing status
     * becomes Failed.
     */
    sealed interface PurchaseResult {
        data class Purchased(
            val productId: String,
            val transactionId: String,
            val jws: String?,
        ) : PurchaseResult
        data object Cancelled : PurchaseResult
        data object Pending : PurchaseResult
        data class Failed(val message: String) : PurchaseResult
    }

    private val gson = Gson()

    /**
     * Every non-null pointer is freed in the finally block, even when parsing throws, so the
     * native buffer is released here once per call; a null pointer throws before any free call.
     */
    private fun take(p: Pointer?): JsonObject {
        p ?: error("StoreKit 桥返回空")
        try {
            return gson.fromJson(p.getString(0, "UTF-8"), JsonObject::class.java)
        } finally {
            lib.yz_sk_free(p)
        }
    }

    /**
     * Falls back to a generic message when "error" is absent or is JSON null.
     */
    private fun err(json: JsonObject): String =
        if (json.has("error") && !json.get("error").isJsonNull) json.get("error").asString
        else "StoreKit 错误"

    suspend fun products(ids: Collection<String>): List<Product> = withContext(Dispatchers.IO) {
        // Ids are sent as one comma-joined string, so ["a", "b"] becomes "a,b".
        val json = take(lib.yz_sk_products(ids.joinToString(",")))
        // A false "ok" throws with the bridge's error text rather than returning an empty list.
        if (!json.get("ok").asBoolean) error(err(json))
        json.getAsJsonArray("products").map {
            val o = it.asJsonObject
            Product(
                id = o.get("id").asString,
                displayName = o.get("displayName").asString,
                displayPrice = o.get("displayPrice").asString,
            )
        }
    }

    suspend fun purchase(id: String, accountToken: String = ""): PurchaseResult = withContext(Dispatchers.IO) {
        val json = take(lib.yz_sk_purchase(id, accountToken))
        when (json.get("status")?.asString) {
            "purchased" -> {
                val t = json.getAsJsonObject("transaction")
                PurchaseResult.Purchased(
                    productId = t.get("productId").asString,
                    transactionId = t.get("transactionId").asString,
                    jws = json.get("jws")?.takeIf { !it.isJsonNull }?.asString,
                )
            }
            "pending" -> PurchaseResult.Pending
            "cancelled" -> PurchaseResult.Cancelled
            else -> PurchaseResult.Failed(err(json))
        }
    }

    suspend fun entitlements(): List<Entitlement> = withContext(Dispatchers.IO) {
        parseEntitlements(take(lib.yz_sk_entitlements()))
    }

    suspend fun restore(): List<Entitlement> = withContext(Dispatchers.IO) {
        parseEntitlements(take(lib.yz_sk_restore()))
    }

    /**
     * Shared by entitlements and restore, which return the same JSON shape; a false "ok" throws
     * with the bridge's error text.
     */
    private fun parseEntitlements(json: JsonObject): List<Entitlement> {
        if (!json.get("ok").asBoolean) error(err(json))
        return json.getAsJsonArray("entitlements").map {
            val o = it.asJsonObject
            Entitlement(
                productId = o.get("productId").asString,
                transactionId = o.get("transactionId").asString,
                jws = o.get("jws")?.takeIf { !it.isJsonNull }?.asString,
            )
        }
    }

    private interface Lib : Library {
        fun yz_sk_available(): Int
        fun yz_sk_products(idsCsv: String): Pointer?
        fun yz_sk_purchase(id: String, accountToken: String): Pointer?
        fun yz_sk_entitlements(): Pointer?
        fun yz_sk_restore(): Pointer?
        fun yz_sk_free(p: Pointer?)
    }

    companion object {
        private const val TAG = "StoreKitBridge"
        private const val LIB_NAME = "libPelrefenStoreKit.dylib"

        /**
         * 仅在 macOS 上尝试加载；非 macOS、找不到 dylib 或桥不可用时返回 null。
         */
        fun loadOrNull(): StoreKitBridge? {
            if (!PlatformContext.isMac) return null
            // Paths are tried in order: the packaged resources dir first, then two build output
            // paths relative to the working directory; the first file that exists wins.
            val candidates = listOfNotNull(
                System.getProperty("compose.application.resources.dir")
                    ?.let { java.io.File(it, LIB_NAME) },
                File(System.getProperty("user.dir"), "build/storeKitBridge/$LIB_NAME"),
                File(System.getProperty("user.dir"), "desktopApp/build/storeKitBridge/$LIB_NAME"),
            )
            val file = candidates.firstOrNull { it.exists() }
            if (file == null) {
                return null
            }
            return runCatching {
                // C ABI 输出为 UTF-8，让 JNA 按 UTF-8 处理字符串。
                System.setProperty("jna.encoding", "UTF-8")
                val lib = Native.load(file.absolutePath, Lib::class.java)
                // Any value other than 1 means StoreKit 2 is unavailable; because runCatching is
                // inline, this return leaves loadOrNull directly and skips onFailure.
                if (lib.yz_sk_available() != 1) {
                    AppLog.w(TAG, "StoreKit 2 需要 macOS 12+")
                    return null  // macOS < 12，不支持 StoreKit 2
                }
                StoreKitBridge(lib)
            }.onFailure {
                AppLog.w(TAG, "加载 StoreKit 桥失败：${it.message}")
            }.getOrNull()
        }
    }
}
