/*
 * Loads the signed-in user's device list from the API and revokes other devices, publishing every
 * result through one state flow that the UI observes. Each action reads the access token first and
 * stops with an error message when it is null or blank. A successful revoke triggers a full
 * reload, and relativeTime formats last-seen timestamps for display.
 */
package com.pelrefen.japanese.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.apiMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

class DeviceManagementViewModel : ViewModel() {
    private val app = AppContainer.instance
    /**
     * Starts in the loading state because init calls loadDevices straight away, so the first frame
     * shows progress rather than an empty list.
     */
    private val _uiState = MutableStateFlow(DeviceManagementUiState(isLoading = true))
    val uiState: StateFlow<DeviceManagementUiState> = _uiState.asStateFlow()

    init {
        loadDevices()
    }

    fun loadDevices() {
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                // Builds a fresh state instead of copying, so any earlier device list is dropped.
                _uiState.value = DeviceManagementUiState(errorMessage = "请先登录后再管理设备")
                return@launch
            }
            // Copying keeps a previously loaded list visible during a refresh while clearing any
            // stale error.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            runCatching {
                app.apiService.getDevices("Bearer $token")
            }.onSuccess { response ->
                _uiState.value = _uiState.value.copy(
                    devices = response.devices.map { dto ->
                        DeviceItem(
                            deviceId = dto.deviceId,
                            deviceName = dto.deviceName,
                            platform = dto.platform,
                            lastSeenAt = dto.lastSeenAt,
                            isCurrent = dto.isCurrent
                        )
                    },
                    maxDevices = response.maxDevices,
                    isLoading = false,
                    errorMessage = null
                )
            }.onFailure { t ->
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "加载设备列表失败：${t.apiMessage("未知错误")}")
            }
        }
    }

    fun revokeDevice(device: DeviceItem) {
        if (device.isCurrent) return // The current device cannot be revoked.
        viewModelScope.launch {
            val token = app.authService.accessToken
            if (token.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先登录后再管理设备")
                return@launch
            }
            // Only one revoking id is held, so a second revoke started before the first finishes
            // replaces this marker.
            _uiState.value = _uiState.value.copy(revokingDeviceId = device.deviceId, errorMessage = null)
            runCatching {
                app.apiService.revokeDevice("Bearer $token", device.deviceId)
            }.onSuccess {
                _uiState.value = _uiState.value.copy(revokingDeviceId = null)
                // Reloads from the server instead of removing the row locally, so both the list
                // and maxDevices match the server's view.
                loadDevices()
            }.onFailure { t ->
                _uiState.value = _uiState.value.copy(
                    revokingDeviceId = null,
                    errorMessage = "踢下线失败：${t.apiMessage("未知错误")}"
                )
            }
        }
    }

    fun consumeError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * 将 ISO-8601 时间戳转为人类可读的相对时间描述。
     * - < 1 分钟：刚刚
     * - < 1 小时：X 分钟前
     * - < 24 小时：X 小时前
     * - >= 24 小时：X 天前
     */
    fun relativeTime(iso: String): String {
        val instant = parseInstant(iso) ?: return "刚刚"
        val now = Instant.now()
        // Future timestamps clamp to zero and land in the first branch. Units truncate: 90 minutes
        // gives toMinutes 90, so the hours branch yields 1.
        val duration = Duration.between(instant, now).coerceAtLeast(Duration.ZERO)
        return when {
            duration.seconds < 60 -> "刚刚"
            duration.toMinutes() < 60 -> "${duration.toMinutes()} 分钟前"
            duration.toHours() < 24 -> "${duration.toHours()} 小时前"
            else -> "${duration.toDays()} 天前"
        }
    }

    /**
     * Tries a UTC instant, then a string with an offset, then a local date-time in the device's
     * zone; null when all fail, which relativeTime shows as the under-a-minute text.
     */
    private fun parseInstant(iso: String): Instant? = runCatching {
        Instant.parse(iso)
    }.getOrElse {
        runCatching {
            OffsetDateTime.parse(iso).toInstant()
        }.getOrNull()
    } ?: runCatching {
        LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant()
    }.getOrNull()
}
