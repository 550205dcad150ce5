/*
 * Runs Mac App Store purchasing of the single lifetime Pro product through a StoreKitBridge.
 * Construction loads the displayed price and then quietly checks entitlements. Purchase, restore
 * and status checks all update the inherited loading, error, Pro and verified-entitlement state.
 * Any transaction that comes back with a jws goes to reportTransactions, which posts it to the
 * backend once per user and transaction.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.api.AppleTransactionReportRequest
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.StoreKitBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * macOS（Mac App Store）购买流：启动时拉商品价格并后台查权益。
 * 只购买 Pro（com.pelrefen.pro.lifetime，终身）。
 * 购买/恢复得到的带 jws 的交易会上报后端。
 */

class MacAppStoreStoreService(
    context: PlatformContext,
    authService: AuthService,
    apiService: ApiService,
    private val bridge: StoreKitBridge
) : StoreService(context, authService, apiService) {

    private companion object {
        const val TAG = "MacAppStore"
    }

    override val canPurchaseHere: Boolean = true
    override val purchaseUnavailableMessage: String = "暂时无法连接 App Store，请稍后再试"

    // 已上报的 “用户ID:交易ID”，避免重复上报
    private val reported = mutableSetOf<String>()

    private var ready: Boolean = false
    
    init {
        serviceScope.launch(Dispatchers.Main.immediate) {
            runCatching { bridge.products(StoreProducts.ALL_PRODUCT_IDS) }.onSuccess { ps ->
                // 只展示 Pro（终身）的价格
                _displayPrice.value = ps.find { it.id == "com.pelrefen.pro.lifetime" }?.displayPrice
            }.onFailure { AppLog.w(TAG, "拉商品失败：${it.message}") }
            // Runs whether or not the price fetch succeeded, because runCatching keeps a failed
            // fetch inside this coroutine.
            checkPurchaseStatus() // 启动时后台查权益（不弹窗）
        }
        // Set only after the launch call returns, so onUserChanged starts no entitlement check
        // until construction has reached this point.
        ready = true
    }

    override fun launchPurchaseFlow() {
        _isLoading.value = true
        _errorMessage.value = null
        serviceScope.launch(Dispatchers.Main.immediate) {
            val token = authService.currentUserId.orEmpty()
            // A thrown bridge error becomes a Failed result, so it still reaches the when below
            // and the loading flag is cleared.
            when (val r = runCatching { bridge.purchase("com.pelrefen.pro.lifetime", token) }
                .getOrElse { StoreKitBridge.PurchaseResult.Failed(it.message ?: "购买失败") }) {
                is StoreKitBridge.PurchaseResult.Purchased -> {
                    markStorePro(true)
                    // Only a purchase that carries a jws is reported; the Pro flag is set either
                    // way.
                    r.jws?.let { reportTransactions(listOf(r.transactionId to it)) }
                }
                StoreKitBridge.PurchaseResult.Cancelled -> { /* 取消：静默 */ }
                StoreKitBridge.PurchaseResult.Pending ->
                    _errorMessage.value = "购买待确认，完成付款后会自动解锁 Pro"
                is StoreKitBridge.PurchaseResult.Failed ->
                    _errorMessage.value = r.message.ifBlank { "购买失败，请稍后重试" }
            }
            // Reached after every branch, including Cancelled, so the spinner always stops.
            _isLoading.value = false
        }
    }

    override fun restorePurchases() {
        _isLoading.value = true
        _errorMessage.value = null
        serviceScope.launch(Dispatchers.Main.immediate) {
            val r = runCatching { bridge.restore() }
            r.onSuccess { ents ->
                val hasPro = ents.any { it.productId == "com.pelrefen.pro.lifetime" }
                markStorePro(hasPro)
                if (!hasPro) _errorMessage.value = "没有找到可恢复的 Pro 购买"
                reportEntitlements(ents)
            }
            r.onFailure { _errorMessage.value = "恢复购买失败：${it.message ?: "请稍后重试"}" }
            // Set even when restore failed, meaning a check has completed rather than that Pro was
            // found.
            _hasVerifiedEntitlements.value = true
            _isLoading.value = false
        }
    }

    override fun checkPurchaseStatus(showRestoreResult: Boolean) {
        serviceScope.launch(Dispatchers.Main.immediate) {
            runCatching { bridge.entitlements() }.onSuccess { ents ->
                markStorePro(ents.any { it.productId == "com.pelrefen.pro.lifetime" })
                reportEntitlements(ents)
            }.onFailure { AppLog.w(TAG, "查权益失败：${it.message}") }
            _hasVerifiedEntitlements.value = true
            // hasPurchased is read after markStorePro on success; if the query failed, the prior
            // state decides whether the message is shown.
            if (showRestoreResult && !hasPurchased)
                _errorMessage.value = "没有找到可恢复的 Pro 购买"
        }
    }

    override fun onUserChanged() {
        // Only signed-in users get a fresh check, because reporting needs a user id.
        if (ready && authService.currentUserId != null) checkPurchaseStatus()
    }

    /** 把本机权益里带 jws 的交易上报后端。 */
    private fun reportEntitlements(ents: List<StoreKitBridge.Entitlement>) {
        reportTransactions(ents.mapNotNull { e -> e.jws?.let { e.transactionId to it } })
    }

    private fun reportTransactions(items: List<Pair<String, String>>) {
        // Without a token or user id nothing is posted or recorded, so the next entitlement check
        // offers the same transactions again.
        val token = authService.accessToken ?: return
        val userId = authService.currentUserId ?: return
        // Keys combine user and transaction: with "u1:t1" recorded, user u1 sending t1 and t2
        // posts only t2, while another user would post both.
        val fresh = items.filter { (txn, _) -> "$userId:$txn" !in reported }
        if (fresh.isEmpty()) return
        serviceScope.launch {
            for ((txn, jws) in fresh) {
                runCatching {
                    apiService.reportAppleTransaction("Bearer $token", AppleTransactionReportRequest(jws))
                }.onSuccess { resp ->
                    reported.add("$userId:$txn")
                    // A revoked transaction triggers a new entitlement query, which can clear the
                    // Pro flag.
                    if (resp.revoked) checkPurchaseStatus() // 交易已被撤销：重新查权益
                }.onFailure {
                    AppLog.w(TAG, "交易上报失败（下次查权益时重试）：${it.message}")
                }
            }
        }
    }
}
