/*
 * Disables buying on desktop and treats restoring as a sync of the signed-in user's record from
 * the server. Construction clears any store-granted pro flag and marks entitlements as verified.
 * restorePurchases fetches the current user with the stored access token, applies it to the auth
 * service and recomputes combined pro. It reports progress and errors through the shared loading
 * and message states.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.platform.PlatformContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Desktop store: no purchases here; restoring syncs entitlements from the signed-in account. */
class DesktopStoreService(
    context: PlatformContext,
    authService: AuthService,
    apiService: ApiService,
) : StoreService(context, authService, apiService) {
    override val canPurchaseHere = false

    init {
        if (storePro) markStorePro(false)
        _hasVerifiedEntitlements.value = true
    }

    override fun launchPurchaseFlow() {
        _errorMessage.value = purchaseUnavailableMessage
    }

    override fun restorePurchases() {
        _isLoading.value = true
        _errorMessage.value = null
        serviceScope.launch(Dispatchers.Main.immediate) {
            val token = authService.accessToken ?: run {
                _errorMessage.value = "请先登录购买时用的账号"
                _isLoading.value = false
                return@launch
            }
            // The access token is sent as a Bearer authorization value, and any thrown error is
            // caught and turned into the sync-failure message.
            runCatching { apiService.getMe("Bearer $token") }
                .onSuccess { user ->
                    authService.applyRemoteUser(user)
                    refreshCombinedPro()
                }
                .onFailure { e -> _errorMessage.value = "同步失败：${e.message ?: "网络错误"}" }
            // This runs whatever the sync outcome, so while hasPurchased is false this message
            // replaces any earlier error.
            if (!hasPurchased) _errorMessage.value = "这个账号还没有购买记录"
            _isLoading.value = false
        }
    }

    override fun checkPurchaseStatus(showRestoreResult: Boolean) {
        if (showRestoreResult) restorePurchases() else refreshCombinedPro()
    }
}
