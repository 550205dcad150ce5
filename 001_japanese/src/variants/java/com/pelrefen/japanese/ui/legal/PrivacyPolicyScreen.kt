/*
 * Shows a static, scrollable privacy policy screen. Its top bar has a back control that pops the
 * navigation back stack. The body is a fixed series of titled Chinese text sections, each drawn by
 * a private helper as a heading, a small gap, the paragraph and a larger trailing gap.
 */
package com.pelrefen.japanese.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * TopAppBar is experimental in Material 3, so calling it requires this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyPolicyScreen(navController: NavController) {
  // Scaffold padding is applied before scrolling so the content clears the top bar, while the
  // spacing padding applied after it sits inside the scroll and moves with the text.
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("隐私政策") },
        navigationIcon = {
          IconButton(onClick = { navController.popBackStack() }) {
            // A plain text arrow glyph serves as the back icon, tinted with onSurface.
            Text("←", color = MaterialTheme.colorScheme.onSurface)
          }
        })
    }) { padding ->
      Column(
        Modifier
          .fillMaxSize()
          .padding(padding)
          .verticalScroll(rememberScrollState())
          .padding(AppSpacing.lg)
      ) {
        // Sections appear top to bottom in call order, and the helper adds no wrapper, so its
        // children land directly in this Column.
        PolicySection(
          title = "数据收集与使用",
          content = "月见学日语（以下简称\"本应用\"）重视您的隐私。" +
            "本应用仅收集实现核心功能所必需的信息，包括但不限于：学习进度数据、" +
            "应用使用偏好设置（如字号、日/夜间模式、声音开关等）。" +
            "所有数据均存储在您的设备本地，不会未经您的明确同意上传至任何服务器。"
        )
        PolicySection(
          title = "数据安全",
          content = "本应用采用 Android 系统提供的加密存储机制保护您的本地数据。" +
            "您的设备层面数据安全由操作系统保障。"
        )
        PolicySection(
          title = "数据共享",
          content = "本应用\"不会\"向任何第三方出售、出租或以商业目的共享您的个人数据。"
        )
        PolicySection(
          title = "权限说明",
          content = "本应用仅在以下场景申请必要权限：\n" +
            "· 音频播放（用于朗读功能）\n" +
            "本应用不会在您不知情的情况下访问通讯录、短信、位置等敏感信息。"
        )
        PolicySection(
          title = "联系我们",
          content = "如对本隐私政策有任何疑问，请通过应用内反馈渠道与我们联系。"
        )
        PolicySection(
          title = "政策更新",
          content = "本应用可能会不定期更新本隐私政策。当政策发生重大变更时，我们将提供应用内通知。" +
            "继续使用本应用即表示您同意更新后的隐私政策。"
        )
      }
    }
}

@Composable
private fun PolicySection(title: String, content: String) {
  Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
  Spacer(Modifier.height(AppSpacing.sm))
  // Line height is 1.6 times the body font size, so a 16sp body would get 25.6sp lines.
  Text(
    content,
    style = AppFont.body,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    lineHeight = AppFont.body.fontSize * 1.6,
  )
  // This gap also follows the last section, which leaves empty space at the bottom of the scroll.
  Spacer(Modifier.height(AppSpacing.xl))
}
