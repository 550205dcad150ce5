/*
 * Runs first-launch onboarding: an introduction screen that can finish directly or open a login
 * sheet, and a shared finish step that fills missing settings defaults, marks the setup guide as
 * shown and reports back through onComplete.
 */
package com.pelrefen.japanese.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.exam.ExamLoginSheet

/** 首次打开：学习介绍 → 可选登录 → 写入缺省偏好 → 回调 onComplete。
 *  onComplete(wantsTour)：登录完成后固定以 false 回调。 */
@Composable
fun OnboardingScreen(onComplete: (Boolean) -> Unit) {
    val app = AppContainer.instance
    // Both children are always composed; this flag only decides whether the login sheet is open.
    var showLogin by remember { mutableStateOf(false) }

    LearningIntroductionScreen(
        onStart = { wantsTour -> finish(app, onComplete, wantsTour) },
        onLogin = { showLogin = true }
    )

    ExamLoginSheet(
        open = showLogin,
        onDismiss = { showLogin = false },
        onLoggedIn = { finish(app, onComplete, false) }
    )
}

private fun finish(app: AppContainer, onComplete: (Boolean) -> Unit, wantsTour: Boolean) {
    val sp = app.prefs("settings")
    val editor = sp.edit()
    // Each default is written only when its key is absent, so values saved earlier survive a
    // repeat run.
    if (!sp.contains("jlpt_target")) editor.putString("jlpt_target", "N5")
    if (!sp.contains("daily_target")) editor.putInt("daily_target", 20)
    if (!sp.contains("learning_mode")) editor.putString("learning_mode", "brain")
    // apply() stores the defaults and the shown flag in one batch, before onComplete is called.
    editor.putBoolean("setup_guide_shown", true).apply()
    onComplete(wantsTour)
}
