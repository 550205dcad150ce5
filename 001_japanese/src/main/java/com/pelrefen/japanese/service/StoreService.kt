/*
 * Decides whether Pro is unlocked by combining promotion switches, a store purchase flag saved on
 * the device, and the signed-in account's Pro status. The combined value is published through
 * isPro. It is recomputed whenever the current user changes and whenever a subclass calls
 * markStorePro. Platform subclasses run the purchase, status and restore flows, and report their
 * progress through the loading, error, price and entitlement flows.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.config.PromotionConfig
import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 商品 / 计费层抽象。
 *
 * 仅负责"购买相关"：Pro 解锁判定、购买、价格、恢复。
 * 本地购买未记录 Pro 而账号已是 Pro 时仍解锁。
 *
 * 共享逻辑（Pro 状态合并 / promo 判定 / 错误清除）在此基类实现；
 * 购买流与商品查询由平台实现填充。
 */
abstract class StoreService(
    protected val context: PlatformContext,
    protected val authService: AuthService,
    protected val apiService: ApiService,
) {
    /**
     * Per-device preferences under "store" hold the purchase flag and the keys for the purchase
     * tokens.
     */
    protected val prefs: KeyValueStore = context.prefs("store")

    /**
     * Because of the SupervisorJob, one failing child coroutine does not cancel the user collector
     * started in init.
     */
    protected val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        const val STORE_PRO_KEY = "is_pro"
        const val LIFETIME_TOKEN_KEY = "lifetime_purchase_token"
        const val SYNCED_LIFETIME_TOKEN_KEY = "synced_lifetime_purchase_token"
    }

    /**
     * Read from preferences so an earlier purchase unlocks Pro as soon as the object is built. It
     * must be declared above _isPro, since _isPro reads it when initialised.
     */
    protected var storePro: Boolean = prefs.getBoolean(STORE_PRO_KEY, false)

    /**
     * Uses the same OR as refreshCombinedPro, so isPro is correct before the first refresh runs.
     */
    private val _isPro = MutableStateFlow(
        PromotionConfig.isProUnlockedByDebugSwitch
            || PromotionConfig.isFreeAccessActive
            || storePro
            || authService.currentUser.value?.isPro == true,
    )

    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    // ── 购买流状态 ──

    protected val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    protected val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    protected val _displayPrice = MutableStateFlow<String?>(null)
    val displayPrice: StateFlow<String?> = _displayPrice.asStateFlow()

    protected val _hasVerifiedEntitlements = MutableStateFlow(false)
    val hasVerifiedEntitlements: StateFlow<Boolean> = _hasVerifiedEntitlements.asStateFlow()

    open val purchaseUnavailableMessage: String = "请在手机端（iOS / Android）购买，登录同一账号后这里自动解锁"

    /** 当前平台是否支持在本地发起购买 */
    abstract val canPurchaseHere: Boolean

    protected open fun onUserChanged() {}

    /**
     * A StateFlow delivers its current value as soon as it is collected. On the main thread,
     * Main.immediate can run that first refresh and onUserChanged while construction is still
     * under way.
     */
    init {
        // 登录态变化 → 重新合并 Pro 并通知子类。
        authService.currentUser
            .onEach {
                refreshCombinedPro()
                onUserChanged()
            }
            .launchIn(serviceScope)
    }

    // ── 功能权限 ──

    /** 是否拥有 Pro 购买凭据（本地购买或账号 Pro） */
    protected fun hasPurchasedPro(): Boolean =
        storePro || authService.currentUser.value?.isPro == true

    val hasPurchased: Boolean get() = hasPurchasedPro()

    /**
     * Computed fresh on every call. isPro changes only when a refresh runs, so after a debug
     * switch change the two can differ until refreshProAfterDebugToggle is called.
     */
    fun checkProStatus(): Boolean =
        PromotionConfig.isProUnlockedByDebugSwitch
            || PromotionConfig.isFreeAccessActive
            || hasPurchasedPro()

    /**
     * The feature decides its own availability from the combined Pro flag.
     */
    fun canUse(feature: ProFeature): Boolean = feature.isAvailable(checkProStatus())

    // ── 购买流 ──

    /** 发起买断购买。 */
    abstract fun launchPurchaseFlow()

    /** 查询购买状态。 */
    abstract fun checkPurchaseStatus(showRestoreResult: Boolean = false)

    /** 恢复买断。 */
    abstract fun restorePurchases()

    fun clearError() { _errorMessage.value = null }

    /**
     * Updates memory first, then queues the preference write with apply, then republishes isPro so
     * observers see the new value.
     */
    protected fun markStorePro(isPro: Boolean) {
        storePro = isPro
        prefs.edit().putBoolean(STORE_PRO_KEY, isPro).apply()
        refreshCombinedPro()
    }

    /**
     * For example, with both switches off, storePro false and an account user whose isPro is true,
     * the result is true; a null user counts as not Pro.
     */
    protected fun refreshCombinedPro() {
        _isPro.value =
            PromotionConfig.isProUnlockedByDebugSwitch
                || PromotionConfig.isFreeAccessActive
                || hasPurchasedPro()
    }

    /** 调试免订阅开关切换后刷新合并 Pro 状态。 */
    fun refreshProAfterDebugToggle() = refreshCombinedPro()
}
