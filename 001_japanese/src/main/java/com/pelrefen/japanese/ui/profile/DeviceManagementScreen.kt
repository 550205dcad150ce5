/*
 * Renders a device-management screen: a header card comparing the number of active devices with
 * the account's limit, followed by a list of devices in which every non-current device can be
 * revoked. Data flows one way from DeviceManagementViewModel's uiState into
 * DeviceManagementScreen, then down to HeaderCard and DeviceList, and DeviceList draws each entry
 * through DeviceRow. Revoking takes two steps. A row's button only records the device in
 * screen-local pendingRevoke state, and the confirmation dialog is what calls
 * viewModel.revokeDevice. Errors from the view model appear in a dialog that stays until
 * errorMessage is null again.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Screen entry point: the view model defaults to one created through the viewModel factory lambda,
 * so callers only need to supply the NavController used for back navigation.
 */
@Composable
fun DeviceManagementScreen(
    navController: NavController,
    viewModel: DeviceManagementViewModel = viewModel { DeviceManagementViewModel() },
) {
    // Collecting the flow here makes the header, list and both dialogs recompose on every uiState
    // emission.
    val uiState by viewModel.uiState.collectAsState()
    // Device awaiting confirmation; null means no confirmation dialog. It lives in remember rather
    // than the view model, so it belongs to this composition only.
    var pendingRevoke by remember { mutableStateOf<DeviceItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设备管理") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Back simply pops this destination; it does not cancel an in-flight
                        // revoke.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.loadDevices() }) {
                        // Manual refresh reloads the list; DeviceList keeps showing existing rows
                        // during the reload instead of a spinner.
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = "刷新",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            // The count shown is the size of the currently loaded list, so with two devices and a
            // limit of 3 the card reads "2 / 3".
            HeaderCard(deviceCount = uiState.devices.size, maxDevices = uiState.maxDevices)

            // relativeTime is passed as a function reference so rows format lastSeenAt through the
            // view model. onRevoke only opens the confirmation dialog and never revokes directly.
            DeviceList(
                state = uiState,
                relativeTime = viewModel::relativeTime,
                onRevoke = { pendingRevoke = it },
            )
        }
    }

    // The dialog is driven purely by errorMessage being non-null; both tapping outside and the
    // confirm button route to consumeError.
    if (uiState.errorMessage != null) {
        AlertDialog(
            onDismissRequest = viewModel::consumeError,
            confirmButton = {
                TextButton(onClick = viewModel::consumeError) { Text("好的") }
            },
            title = { Text("提示") },
            text = { Text(uiState.errorMessage ?: "") },
        )
    }

    // Confirming clears pendingRevoke before calling revokeDevice, so the dialog closes at once.
    // Progress is then shown on the row through revokingDeviceId from uiState.
    pendingRevoke?.let { device ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRevoke = null
                        viewModel.revokeDevice(device)
                    },
                ) { Text("踢下线", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("取消") }
            },
            title = { Text("踢下线") },
            text = {
                Text(
                    "确认将该设备踢下线？" +
                        "该设备下次请求将被要求重新登录。",
                )
            },
        )
    }
}

/**
 * Card that states the device limit; both numbers come from the caller, and nothing here checks
 * that deviceCount stays within maxDevices.
 */
@Composable
private fun HeaderCard(deviceCount: Int, maxDevices: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = AppColors.primary,
                )
                Spacer(Modifier.width(AppSpacing.sm))
                // weight(1f) lets the title column take the remaining row width beside the
                // fixed-size lock icon.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Pro 账号设备上限",
                        style = AppFont.heading.copy(fontSize = 15.sp),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "$deviceCount / $maxDevices 台设备活跃中",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Explanatory text that interpolates maxDevices, so it follows whatever limit the view
            // model reports.
            Text(
                text = "一个 Pro 账号最多可同时在 $maxDevices 台设备登录。" +
                    "在第 ${maxDevices + 1} 台设备登录时，最久未活跃的那台会被自动踢下线。",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Chooses one of three layouts, and the order of the branches matters. The spinner appears only
 * when loading with nothing to show yet; a reload over an existing list falls to the else branch
 * and keeps the rows visible.
 */
@Composable
private fun DeviceList(
    state: DeviceManagementUiState,
    relativeTime: (String) -> String,
    onRevoke: (DeviceItem) -> Unit,
) {
    when {
        state.isLoading && state.devices.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.xxl),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = AppColors.primary)
            }
        }
        // Reached only when not loading, so an empty result after a finished load shows the
        // empty-state message rather than a spinner.
        state.devices.isEmpty() -> {
            EmptyDeviceState()
        }
        else -> {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Every row receives the same revokingDeviceId, which lets each row decide both
                // its own spinner and whether its button is enabled.
                state.devices.forEach { device ->
                    DeviceRow(
                        device = device,
                        relativeTime = relativeTime,
                        revokingDeviceId = state.revokingDeviceId,
                        onRevoke = onRevoke,
                    )
                }
            }
        }
    }
}

/**
 * Placeholder shown when the loaded list is empty; it takes no parameters and has no actions.
 */
@Composable
private fun EmptyDeviceState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = AppSpacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(
            imageVector = Icons.Filled.Smartphone,
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = AppColors.textPlaceholder,
        )
        Spacer(Modifier.height(AppSpacing.md))
        Text(
            text = "暂无活跃设备",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(AppSpacing.xs))
        Text(
            text = "登录后会自动出现在列表里",
            style = AppFont.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One card per device. Its content depends on isCurrent, which selects the icon tint, adds a badge
 * and hides the revoke button, and on revokingDeviceId, which controls the button's enabled state
 * and spinner.
 */
@Composable
private fun DeviceRow(
    device: DeviceItem,
    relativeTime: (String) -> String,
    revokingDeviceId: String?,
    onRevoke: (DeviceItem) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes from the platform string, and the current device is tinted in the
            // primary colour to set it apart from the others.
            Icon(
                imageVector = deviceIcon(device.platform),
                contentDescription = null,
                modifier = Modifier
                    .width(32.dp)
                    .size(22.dp),
                tint = if (device.isCurrent) AppColors.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(AppSpacing.md))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null deviceName falls back to a fixed placeholder label, so rows never
                    // render empty names.
                    Text(
                        text = device.deviceName ?: "未命名设备",
                        style = AppFont.heading.copy(fontSize = 14.sp),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The badge is added only for the device making this request, alongside the
                    // primary-coloured icon.
                    if (device.isCurrent) {
                        Spacer(Modifier.width(6.dp))
                        Surface(
                            shape = RoundedCornerShape(AppRadius.full),
                            color = AppColors.primary,
                        ) {
                            Text(
                                text = "当前设备",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = AppFont.caption.copy(fontSize = 11.sp),
                                color = androidx.compose.ui.graphics.Color.White,
                            )
                        }
                    }
                }
                // lastSeenAt is passed unchanged to relativeTime; the text shows whatever that
                // function returns for the raw string.
                Text(
                    text = "最近活跃 ${relativeTime(device.lastSeenAt)}",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder,
                )
            }

            // The current device never gets a revoke button, so this screen cannot sign out the
            // device it is running on.
            if (!device.isCurrent) {
                // Enabled only while no revoke is in flight, so starting one revoke disables every
                // revoke button in the list.
                OutlinedButton(
                    onClick = { onRevoke(device) },
                    enabled = revokingDeviceId == null,
                    shape = RoundedCornerShape(AppRadius.full),
                    border = BorderStroke(1.dp, AppColors.rateAgain),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    // Only the row whose deviceId equals revokingDeviceId swaps its label for a
                    // spinner. For example, with revokingDeviceId "b", row "b" spins while row "a"
                    // shows its label on a disabled button.
                    if (revokingDeviceId == device.deviceId) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = AppColors.rateAgain,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = "踢下线",
                            style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
                            color = AppColors.rateAgain,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lowercases the platform first, so "iOS", "Android" and "MacOS" match their cases. Any other
 * value, including an empty string, falls through to the help icon.
 */
private fun deviceIcon(platform: String): ImageVector = when (platform.lowercase()) {
    "ios", "android" -> Icons.Filled.Smartphone
    "web" -> Icons.Filled.Language
    "macos" -> Icons.Filled.Laptop
    "ipad" -> Icons.Filled.TabletAndroid
    else -> Icons.Filled.HelpOutline
}
