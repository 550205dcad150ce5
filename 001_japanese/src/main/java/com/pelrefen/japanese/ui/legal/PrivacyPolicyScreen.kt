/*
 * Shows the 隐私政策 page: a top bar whose back button pops the navigation back stack, and a
 * scrolling body of titled sections. The title, back icon and body are the composable slots kept
 * in PrivacyPolicyScreenSingletons; every section is drawn by the private PolicySection helper.
 */
package com.pelrefen.japanese.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * TopAppBar is experimental in Material 3, so calling it requires this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyPolicyScreen(navController: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = PrivacyPolicyScreenSingletons.title,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        PrivacyPolicyScreenSingletons.navigationIcon()
                    }
                },
            )
        },
        content = PrivacyPolicyScreenSingletons.content,
    )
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

object PrivacyPolicyScreenSingletons {
    // Top bar title
    val title: @Composable () -> Unit = @Composable {
        Text(text = "\u9690\u79c1\u653f\u7b56", style = AppFont.heading )
    }

    // Top bar back icon
    val navigationIcon: @Composable () -> Unit = @Composable {
        // Only the arrow is drawn here, with no click handler, so going back depends on the host
        // wrapping this slot in something clickable; the content description is what screen
        // readers announce.
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }

    // Scrollable policy body
    val content: @Composable (PaddingValues) -> Unit = @Composable { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.xl),
                ) {
                    // The Column's modifiers apply outer to inner. The host's padding comes before
                    // verticalScroll, so the scaffold insets stay fixed outside the scroll area.
                    // The base/xl padding comes after it, so it scrolls along with the text.
                    // rememberScrollState keeps the offset across recompositions.
                    Text(
                        text = "最后更新日期：2025年3月15日",
                        color = AppColors.textPlaceholder,
                        style = AppFont.caption,
                    )
                    // Separates the date caption from the first section by AppSpacing.xl.
                    Spacer(Modifier.height(AppSpacing.xl))

                    // Adjacent literals are joined with +, which lets long text span several
                    // source lines without adding any line breaks to the rendered string.
                    PolicySection("引言",
                        "银妆日语（以下简称\u201c我们\u201d）非常重视您的隐私。" +
                        "本隐私政策旨在帮助您了解我们如何收集、使用、存储和保护您的个人信息。" +
                        "使用我们的应用即表示您同意本政策的条款。"
                    )

                    // Numbered items are separated by a doubled newline, which Text renders as a
                    // blank line. The numbers are part of the text, so adding an item means
                    // renumbering the rest by hand.
                    PolicySection("一、我们收集的信息",
                        "1. 学习数据：您的学习进度、掌握词汇数、复习记录、打卡天数等学习相关数据，存储在您的设备本地。\n\n" +
                        "2. 账户信息（可选）：如果您选择注册登录，我们会收集您的邮箱地址和您设置的昵称，用于账户识别和数据云端同步。\n\n" +
                        "3. 设备信息：应用版本号、设备型号、操作系统版本，仅用于问题排查和兼容性优化。\n\n" +
                        "4. 反馈内容：当您主动提交反馈时，我们会收集您填写的反馈内容和联系方式（如有）。\n\n" +
                        "5. 购买信息：您的应用内购买状态由 Google Play 管理，我们仅存储购买结果（是否为 Pro 用户），不收集任何支付信息。"
                    )

                    PolicySection("二、我们如何使用信息",
                        "1. 提供核心功能：记录学习进度、生成复习计划、展示统计数据。\n\n" +
                        "2. 数据同步：在您登录后，将学习数据同步至云端，以便在多设备间使用。\n\n" +
                        "3. 功能改进：分析匿名使用数据，优化学习算法和用户体验。\n\n" +
                        "4. 客户支持：处理您的反馈和问题。"
                    )

                    PolicySection("三、数据存储与安全",
                        "1. 本地存储：您的学习数据优先存储在设备本地（SQLite 数据库），即使离线也可正常使用。\n\n" +
                        "2. 云端存储：登录用户的数据存储在我们自建的服务器（位于中国境内），传输过程使用 HTTPS 加密。我们不会将您的个人信息传输至境外。\n\n" +
                        "3. 我们不会出售、出租或以其他方式向第三方提供您的个人信息，法律要求除外。"
                    )

                    PolicySection("四、第三方服务",
                        "我们的应用使用以下第三方服务：\n\n" +
                        "1. Google Play：处理应用内购买。\n\n" +
                        "除此之外，学习数据的存储与同步全部由我们自建的服务器完成，不经过第三方云服务商。"
                    )

                    PolicySection("五、您的权利",
                        "1. 访问与导出：您可以在应用内查看所有学习数据，并通过 PDF 导出功能导出词汇列表。\n\n" +
                        "2. 删除数据：您可以卸载应用以删除所有本地数据。如需删除云端数据，请联系我们。\n\n" +
                        "3. 撤回同意：您可以随时退出登录，停止云端数据同步。\n\n" +
                        "4. 游客模式：您无需注册即可使用应用的核心功能，此时不会收集任何账户信息。"
                    )

                    PolicySection("六、儿童隐私",
                        "我们的应用适合所有年龄段的用户。" +
                        "我们不会故意收集 13 岁以下儿童的个人信息。" +
                        "如果您是家长并发现您的孩子向我们提供了个人信息，请联系我们，我们会及时删除。"
                    )

                    PolicySection("七、政策更新",
                        "我们可能会不时更新本隐私政策。" +
                        "更新后的政策将在应用内发布，重大变更会通过应用内通知告知您。" +
                        "继续使用应用即表示您接受更新后的政策。"
                    )

                    // This contact address also appears in the terms screen, so a change must be
                    // made in both places.
                    PolicySection("八、联系我们",
                        "如果您对本隐私政策有任何疑问或建议，请通过以下方式联系我们：\n\n" +
                        "邮箱：feedback@app.example"
                    )

                    // The larger bottom gap keeps the last section clear of the bottom edge when
                    // the page is scrolled fully down.
                    Spacer(Modifier.height(AppSpacing.xxxl))
                }
            }
}
