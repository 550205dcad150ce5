/*
 * Renders a feedback form where the user picks a feedback type, writes a description and may add
 * contact details, then submits it through feedbackSubmit. All form and dialog state lives in
 * remembered Compose state inside FeedbackScreen, and each edit triggers a recomposition that
 * re-derives whether the submit button is enabled. Submitting runs in a coroutine tied to this
 * composition, sets isSubmitting for the duration, stores the Boolean result, and then opens a
 * result dialog that navigates back only on success. A tappable line offers sending an email
 * through the app container's actions instead, with a toast if that fails.
 */
package com.pelrefen.japanese.ui.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

@Composable
fun FeedbackScreen(navController: NavController) {
    val platformContext: PlatformContext = LocalPlatformContext.current
    val pelrefenApp = AppContainer.instance
    // Built once per entry into the composition because remember has no keys, in the form
    // name(code), so a version name of 1.2.0 with code 12 gives "1.2.0(12)".
    val appVersion = remember { "${platformContext.appVersionName}(${platformContext.appVersionCode})" }

    // The scope is cancelled when this screen leaves the composition, which also cancels a submit
    // still in flight.
    val coroutineScope = rememberCoroutineScope()
    // These values are kept by remember across recompositions of this screen; SUGGESTION is the
    // type selected on first display.
    var feedbackType by remember { mutableStateOf(FeedbackType.SUGGESTION) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // submitSuccess is only meaningful once showResultDialog is true, since both are set together
    // after a submit finishes.
    var showResultDialog by remember { mutableStateOf(false) }
    var submitSuccess by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    // The Scaffold padding is applied before verticalScroll so the scrolling area starts below the
    // top bar, while the inner padding sits inside the scroll and moves with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("意见反馈", style = AppFont.navTitle) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.xl),
        ) {
            // 反馈类型
            Text("反馈类型", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            Spacer(modifier = Modifier.height(AppSpacing.md))

            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Chips appear in the declaration order of FeedbackType.entries, and tapping one
                // replaces the selection, so exactly one type is always selected.
                FeedbackType.entries.forEach { type ->
                    val selected = feedbackType == type
                    // The selected chip gets the light primary fill, a faint primary border and
                    // primary tint, while the others use the surface-variant colours with no
                    // border.
                    Surface(
                        modifier = Modifier.clickable { feedbackType = type },
                        shape = RoundedCornerShape(AppRadius.full),
                        color = if (selected) AppColors.primaryLight else MaterialTheme.colorScheme.surfaceVariant,
                        border = if (selected) BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.3f)) else null,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The when is used as an expression, so it must cover every
                            // FeedbackType; adding a new type fails to compile until it gets an
                            // icon here.
                            Icon(
                                imageVector = when (type) {
                                    FeedbackType.SUGGESTION -> Icons.Filled.Lightbulb
                                    FeedbackType.BUG -> Icons.Filled.BugReport
                                    FeedbackType.CONTENT -> Icons.Filled.Edit
                                    FeedbackType.OTHER -> Icons.Filled.MoreHoriz
                                },
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = if (selected) AppColors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(modifier = Modifier.width(AppSpacing.xs))
                            Text(
                                type.label,
                                color = if (selected) AppColors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = AppFont.caption,
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // 反馈内容
            Text("详细描述", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            Spacer(modifier = Modifier.height(AppSpacing.md))

            // heightIn sets only a minimum, so the description field starts at 150dp and grows as
            // more lines are typed.
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp),
                textStyle = AppFont.body.copy(color = MaterialTheme.colorScheme.onSurface),
                placeholder = { Text("请描述您的建议或遇到的问题，越详细越好", style = AppFont.body) },
                shape = RoundedCornerShape(AppRadius.sm),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AppColors.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // 联系方式
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The contact section is marked optional, and nothing in canSubmit depends on
                // contact; a blank contact is not sent.
                Text("联系方式", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
                Spacer(modifier = Modifier.width(AppSpacing.xs))
                Text("(选填)", style = AppFont.caption, color = AppColors.textPlaceholder)
            }
            Spacer(modifier = Modifier.height(AppSpacing.md))

            // singleLine keeps the contact field to one line.
            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = AppFont.body.copy(color = MaterialTheme.colorScheme.onSurface),
                placeholder = { Text("邮箱地址或微信号", style = AppFont.body) },
                singleLine = true,
                shape = RoundedCornerShape(AppRadius.sm),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AppColors.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // 提交按钮
            val canSubmit = content.trim().isNotEmpty() && !isSubmitting

            // canSubmit requires non-blank content and no submit in progress, so "   " trims to
            // empty and leaves the button disabled, and a second tap during a submit cannot start
            // another request.
            Button(
                onClick = {
                    isSubmitting = true
                    coroutineScope.launch {
                        // isSubmitting is set before the coroutine starts, so the button disables
                        // on the next recomposition. The result of feedbackSubmit decides both the
                        // dialog text and whether confirming navigates away.
                        submitSuccess = feedbackSubmit(
                            pelrefenApp = pelrefenApp,
                            appVersion = appVersion,
                            platformContext = platformContext,
                            feedbackType = feedbackType,
                            content = content,
                            contact = contact,
                        )
                        // isSubmitting is cleared before the dialog opens, which restores the
                        // button label behind the dialog.
                        isSubmitting = false
                        showResultDialog = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(AppRadius.sm),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.primary,
                    disabledContainerColor = AppColors.textPlaceholder,
                ),
            ) {
                // While a submit runs, a small white spinner replaces the label inside the
                // disabled button.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        "提交反馈",
                        style = AppFont.heading.copy(color = Color.White, fontSize = 16.sp),
                    )
                }
            }

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // 其他联系方式
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This email route works independently of the form and needs no content or submit.
                Text(
                    "也可以通过邮件联系我们",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(AppSpacing.sm))
                Text(
                    "feedback@app.example",
                    style = AppFont.caption.copy(color = AppColors.primary),
                    modifier = Modifier.clickable {
                        // The subject includes the label of the currently selected feedback type
                        // and the body is left empty. openEmail returns false when it cannot open
                        // a mail app, and only then is a toast shown.
                        val success = pelrefenApp.actions.openEmail(
                            "feedback@app.example",
                            "示例日语反馈 - ${feedbackType.label}", // 邮件主题
                            "", // 邮件正文
                        )
                        if (!success) {
                            AppToast.show("未找到邮件应用")
                        }
                    },
                )
            }

            // The extra bottom space lets the email line scroll clear of the screen edge.
            Spacer(modifier = Modifier.height(AppSpacing.xxxl))
        }
    }

    // 提交结果弹窗
    if (showResultDialog) {
        // The dialog is declared outside the Scaffold and drawn over it. Dismissing it and
        // pressing the confirm button behave the same way: on success both pop back to the
        // previous screen, and on failure both only close the dialog, so the typed content stays
        // for a retry.
        AlertDialog(
            onDismissRequest = {
                showResultDialog = false
                if (submitSuccess) navController.popBackStack()
            },
            confirmButton = {
                TextButton(onClick = {
                    showResultDialog = false
                    if (submitSuccess) navController.popBackStack()
                }) {
                    // There is no dismiss button; the single confirm button handles both outcomes
                    // through submitSuccess.
                    Text("确定")
                }
            },
            title = { Text(if (submitSuccess) "感谢反馈" else "提交失败") },
            text = {
                Text(
                    if (submitSuccess) "我们已收到您的反馈，会认真对待每一条建议！"
                    else "请稍后重试，或通过邮件联系我们",
                )
            },
        )
    }
}
